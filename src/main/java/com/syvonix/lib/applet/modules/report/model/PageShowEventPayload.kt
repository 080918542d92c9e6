/*
 * Payload for a page-show event, holding the page's ID and path as private fields.
 */
package com.syvonix.lib.applet.modules.report.model

data class PageShowEventPayload(
    // 页面 ID
    private val page_id: String,
    // 页面路径
    private val path: String
) : EventPayload()
