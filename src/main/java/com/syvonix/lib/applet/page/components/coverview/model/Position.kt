/*
 * Holds box geometry where null means not set; update copies only the argument's non-null fields
 * onto this one.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class Position(
    var height: Float?,
    var left: Float?,
    var top: Float?,
    var width: Float?,
) {
    fun update(position: Position) {
        position.height?.let {
            height = it
        }
        position.left?.let {
            left = it
        }
        position.top?.let {
            top = it
        }
        position.width?.let {
            width = it
        }
    }
}
