/*
 * Page id and path carried by a page-hide payload.
 */
package com.syvonix.lib.applet.modules.report.model

data class PageHideEventPayload(
    private val page_id: String,
    private val path: String
) : EventPayload()
