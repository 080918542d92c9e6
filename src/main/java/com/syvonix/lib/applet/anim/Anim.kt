/*
 * Sealed base for a transition: an enter and exit animation resource pair plus its opposite.
 */
package com.syvonix.lib.applet.anim

sealed class Anim {
    abstract val enterAnim: Int

    abstract val exitAnim: Int

    abstract fun reverse(): Anim
}
