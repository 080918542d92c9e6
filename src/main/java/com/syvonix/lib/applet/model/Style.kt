/*
 * Immutable value bundling an element's size, position, font, colors, text alignment and bottom
 * margin, compared and copied field by field.
 */
package com.syvonix.lib.applet.model

/**
 * Only the four corner radii are nullable and have defaults, 0f each; every other field must be
 * passed explicitly.
 */
data class Style(
        val width: Float,
        val height: Float,
        val left: Float,
        val top: Float,
        val fontFamily: String,
        val fontSize: Float,
        val fontWeight: String,
        val color: String,
        val backgroundColor: String,
        val marginBottom: Float,
        val textAlign: String,
        val borderTopLeftRadius: Float? = 0f,
        val borderTopRightRadius: Float? = 0f,
        val borderBottomLeftRadius: Float? = 0f,
        val borderBottomRightRadius: Float? = 0f
)
