/*
 * Carries one update for a single input: inputId is the only non-null field, and each other field
 * is nullable.
 */
package com.syvonix.lib.applet.model

data class UpdateInputParams(
    val value: String?,
    val type: String?,
    val placeholderStyle: PlaceholderStyle?,
    val inputId: Long,
    val confirmType: String?,
    val confirmHold: Boolean?,
    val adjustPosition: Boolean?,
    val password: Boolean?,
    val style: Style?,
    val cursor: Int?,
    val webviewId: Int?
)
