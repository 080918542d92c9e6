/*
 * A timed, colored text item: colorValue parses the color string and gives white when parsing
 * throws, and timeInMills multiplies time by 1000, e.g. 5 gives 5000.
 */
package com.syvonix.lib.applet.model

import android.graphics.Color

data class DanmuItem(val time: Int, val text: String, val color: String) {
    val colorValue: Int
        get() {
            return try {
                Color.parseColor(color)
            } catch (error: Throwable) {
                Color.WHITE
            }
        }

    val timeInMills: Int
        get() {
            return time * 1000
        }
}
