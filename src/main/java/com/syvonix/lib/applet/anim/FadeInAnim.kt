/*
 * Fade transition using fadein and fadeout; reverse() returns itself, so reversing never changes
 * it.
 */
package com.syvonix.lib.applet.anim

import com.syvonix.lib.applet.R

internal object FadeInAnim : Anim() {

    override val enterAnim: Int
        get() = R.anim.fadein

    override val exitAnim: Int
        get() = R.anim.fadeout

    override fun reverse(): Anim = FadeInAnim
}
