/*
 * Leftward slide using slide_in_right and slide_out_left; reverse() gives
 * SlideFromLeftToRightAnim, whose reverse returns here.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.lib.applet.R

internal object SlideFromRightToLeftAnim : Anim() {

    override val enterAnim: Int
        get() = R.anim.slide_in_right

    override val exitAnim: Int
        get() = R.anim.slide_out_left

    override fun reverse(): Anim = SlideFromLeftToRightAnim
}
