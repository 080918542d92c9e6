/*
 * Carries the settings for showing a text area: the length limit, styles, text, placeholder,
 * cursor position, and the layout and keyboard flags.
 */
package com.syvonix.lib.applet.model

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming this class. When selectionStart and
 * selectionEnd are omitted, they default to -1.
 */
@Keep
internal data class ShowTextAreaParams(
    val maxLength: Int,
    val style: Style,
    val data: String,
    val placeholder: String,
    val placeholderStyle: PlaceholderStyle,
    val adjustPosition: Boolean,
    val holdKeyboard: Boolean,
    val disableDefaultPadding: Boolean,
    val fixed: Boolean,
    val showConfirmBar: Boolean,
    val autoHeight: Boolean,
    val defaultValue: String,
    val cursor: Int,
    val selectionStart: Int = -1,
    val selectionEnd: Int = -1
)
