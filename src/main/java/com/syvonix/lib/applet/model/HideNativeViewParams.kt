/*
 * Immutable value holding only a native view identifier, with generated equality and copy.
 */
package com.syvonix.lib.applet.model

data class HideNativeViewParams(
    val nativeViewId: String
)
