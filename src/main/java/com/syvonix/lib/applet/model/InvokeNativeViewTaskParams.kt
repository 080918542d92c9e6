/*
 * Immutable value grouping a type, event name, native view identifier and read-only data map.
 */
package com.syvonix.lib.applet.model

data class InvokeNativeViewTaskParams(
    val type: String,
    val eventName: String,
    val nativeViewId: String,
    val data: Map<String, Any>
)
