/*
 * Holds text styling for a cover view label, where null means not set; update merges a second
 * label in so only the properties it supplies overwrite current ones.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class Label(
    var color: String?,
    var content: String?,
    var fontSize: Float?,
    var letterSpacing: Float?,
    var fontWeight: String?,
    var lineBreak: String?,
    var lineHeight: Double?,
    var textAlign: String?,
    var whiteSpace: String?
) {
    /**
     * Each non-null field of the argument replaces the matching field here and nulls are skipped,
     * so an all-null label changes nothing.
     */
    fun update(label: Label) {
        label.color?.let {
            color = it
        }
        label.content?.let {
            content = it
        }
        label.fontSize?.let {
            fontSize = it
        }
        label.letterSpacing?.let {
            letterSpacing = it
        }
        label.fontWeight?.let {
            fontWeight = it
        }
        label.lineBreak?.let {
            lineBreak = it
        }
        label.lineHeight?.let {
            lineHeight = it
        }
        label.textAlign?.let {
            textAlign = it
        }
        label.whiteSpace?.let {
            whiteSpace = it
        }
    }
}
