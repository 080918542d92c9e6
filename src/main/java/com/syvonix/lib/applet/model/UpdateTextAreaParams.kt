/*
 * Carries one update for a single text area; inputId is its only non-null field, and each other
 * field is nullable.
 */
package com.syvonix.lib.applet.model

/**
 * Unlike the input update, it has no type, password, cursor or confirm fields but adds keyboard,
 * padding, fixed and height flags.
 */
data class UpdateTextAreaParams(
    val value: String?,
    val placeholderStyle: PlaceholderStyle?,
    val inputId: Long,
    val adjustPosition: Boolean?,
    val style: Style?,
    val holdKeyboard: Boolean?,
    val disableDefaultPadding: Boolean?,
    val fixed: Boolean?,
    val showConfirmBar: Boolean?,
    val autoHeight: Boolean?,
    val defaultValue: String?
)
