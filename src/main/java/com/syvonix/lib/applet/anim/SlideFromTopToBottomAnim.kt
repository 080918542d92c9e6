/*
 * Downward slide using slide_in_top and slide_out_bottom; reverse() gives
 * SlideFromBottomToTopAnim, whose reverse returns here.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.lib.applet.R

internal object SlideFromTopToBottomAnim : Anim() {

    override val enterAnim: Int
        get() = R.anim.slide_in_top

    override val exitAnim: Int
        get() = R.anim.slide_out_bottom

    override fun reverse(): Anim = SlideFromBottomToTopAnim
}
