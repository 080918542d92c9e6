/*
 * Immutable parameters for showing a native view; params and style may be null.
 */
package com.syvonix.lib.applet.model

data class ShowNativeViewParams(
    val id: String,
    val type: String,
    val params: Map<String, Any>?,
    val nativeViewId: String,
    val style: NativeViewStyle?
)
