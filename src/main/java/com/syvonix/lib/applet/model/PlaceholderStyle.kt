/*
 * Immutable value type bundling a font size, a weight string and a color string.
 */
package com.syvonix.lib.applet.model

data class PlaceholderStyle(
    val fontSize: Float,
    val fontWeight: String,
    val color: String
)
