/*
 * Holds a native view's size and position, where any of the four values may be null.
 */
package com.syvonix.lib.applet.model

data class NativeViewStyle(
        val width: Float?,
        val height: Float?,
        val left: Float?,
        val top: Float?
)
