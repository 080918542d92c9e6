/*
 * Rightward slide using slide_in_left and slide_out_right; reverse() gives
 * SlideFromRightToLeftAnim, whose reverse returns here.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.lib.applet.R

internal object SlideFromLeftToRightAnim : Anim() {

    override val enterAnim: Int
        get() = R.anim.slide_in_left

    override val exitAnim: Int
        get() = R.anim.slide_out_right

    override fun reverse(): Anim = SlideFromRightToLeftAnim
}
