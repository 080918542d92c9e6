/*
 * Page-show counterpart of the hide event: it fixes the type and name to the page-show constants
 * and forwards the remaining fields and a PageShowEventPayload to Event.
 */
package com.syvonix.lib.applet.modules.report.model

data class PageShowEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: PageShowEventPayload
) : Event<EventPayload>(
    REPORT_EVENT_TYPE_PAGE_SHOW,
    REPORT_EVENT_NAME_PAGE_SHOW,
    timestamp,
    applet_id,
    applet_ver,
    applet_sequence,
    is_gray,
    basic_pack_version,
    organ_id,
    api_url,
    payload
)
