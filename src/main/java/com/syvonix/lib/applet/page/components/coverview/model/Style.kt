/*
 * Holds visual settings for a cover view box, with null meaning not set, and merges partial
 * changes into itself through update.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class Style(
    var bgColor: String?,
    var borderColor: String?,
    var borderRadius: Float?,
    var borderWidth: Float?,
    var contentSize: ContentSize?,
    var fixed: Boolean?,
    var needScrollEvent: Boolean?,
    var opacity: Float?,
    var overflow: String?,
    var padding: List<Int>?,
    var rotate: Float?,
    var scaleX: Float?,
    var scaleY: Float?,
    var zIndex: Int?
) {
    /**
     * Non-null fields of the argument overwrite fields here and nulls are skipped; only
     * contentSize is merged deeper instead of being replaced.
     */
    fun update(style: Style) {
        style.bgColor?.let {
            bgColor = it
        }
        style.borderColor?.let {
            borderColor = it
        }
        style.borderRadius?.let {
            borderRadius = it
        }
        style.borderWidth?.let {
            borderWidth = it
        }
        style.contentSize?.let {
            // With no current contentSize the incoming object itself is stored, so later changes
            // to it show in both styles; otherwise the existing one is updated in place from it.
            contentSize = if (contentSize == null) {
                it
            } else {
                contentSize!!.apply { update(it) }
            }
        }
        style.fixed?.let {
            fixed = it
        }
        style.needScrollEvent?.let {
            needScrollEvent = it
        }
        style.opacity?.let {
            opacity = it
        }
        style.overflow?.let {
            overflow = it
        }
        // The whole list is replaced, not merged element by element.
        style.padding?.let {
            padding = it
        }
        style.rotate?.let {
            rotate = it
        }
        style.scaleX?.let {
            scaleX = it
        }
        style.scaleY?.let {
            scaleY = it
        }
        style.zIndex?.let {
            zIndex = it
        }
    }
}
