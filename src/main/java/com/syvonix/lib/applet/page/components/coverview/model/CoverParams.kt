/*
 * Holds the settable properties of one cover view and merges partial updates into them. update
 * copies each non-null incoming field, so a null means keep the current value. Nested label,
 * position and style objects are merged through their own update methods when already present.
 * viewId and parentId are read-only and are not touched by a merge.
 */
package com.syvonix.lib.applet.page.components.coverview.model

data class CoverParams(var accessibility: Boolean?, var ariaLabel: String?, var ariaRole: String?, var clickable: Boolean?, var data: String?, var fixed: Boolean?, var gesture: Boolean?, var label: Label?, var notCoverRect: Boolean?, val parentId: String?, var position: Position?, var sendTo: String?, var style: Style?, var url: String?, val viewId: String, var zIndex: Int?) {
    fun update(coverParams: CoverParams) {
        // A field cannot be reset to null through update, since null incoming values are skipped.
        coverParams.accessibility?.let {
            accessibility = it
        }

        coverParams.ariaLabel?.let {
            ariaLabel = it
        }

        coverParams.ariaRole?.let {
            ariaRole = it
        }

        coverParams.clickable?.let {
            clickable = it
        }

        coverParams.data?.let {
            data = it
        }

        coverParams.fixed?.let {
            fixed = it
        }

        coverParams.gesture?.let {
            gesture = it
        }

        // An existing label is merged field by field; if none is set yet, the incoming label
        // object itself is stored.
        coverParams.label?.let { value ->
            label?.let {
                it.update(value)
            } ?: run {
                label = value
            }
        }

        coverParams.notCoverRect?.let {
            notCoverRect = it
        }

        coverParams.position?.let { value ->
            position?.let {
                it.update(value)
            } ?: run {
                position = value
            }
        }

        coverParams.sendTo?.let {
            sendTo = it
        }

        coverParams.style?.let { value ->
            style?.let {
                it.update(value)
            } ?: run {
                style = value
            }
        }

        coverParams.url?.let {
            url = it
        }

        coverParams.zIndex?.let {
            zIndex = it
        }
    }
}
