/*
 * Holds an optional width and height, where update overwrites only the dimensions that the
 * incoming size actually provides.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class ContentSize(var width: Float?, var height: Float?) {

    fun update(contentSize: ContentSize) {
        contentSize.width?.let {
            width = it.toFloat()
        }

        contentSize.height?.let {
            height = it.toFloat()
        }
    }
}
