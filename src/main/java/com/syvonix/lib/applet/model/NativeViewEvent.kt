/*
 * Carries one named event from the native view with that id, plus a detail map of non-null values
 * of any type.
 */
package com.syvonix.lib.applet.model

data class NativeViewEvent(
        val eventName: String,
        val nativeViewId: String,
        val detail: Map<String, Any>
)
