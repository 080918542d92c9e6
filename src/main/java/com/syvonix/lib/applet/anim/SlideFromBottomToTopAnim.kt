/*
 * Upward slide using slide_in_bottom and slide_out_top; reverse() gives SlideFromTopToBottomAnim,
 * whose reverse returns here.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.lib.applet.R

internal object SlideFromBottomToTopAnim : Anim() {

    override val enterAnim: Int
        get() = R.anim.slide_in_bottom

    override val exitAnim: Int
        get() = R.anim.slide_out_top

    override fun reverse(): Anim = SlideFromTopToBottomAnim
}
