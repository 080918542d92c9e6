/*
 * Defines the report event for business content that could not be accessed. Every context field
 * passes straight through to Event, but the type and name are fixed rather than supplied by the
 * caller.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * Because event_type and event_name are hard-coded, every instance reports as "access_exception",
 * and only the payload varies the detail.
 */
data class AccessExceptionEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: AccessExceptionEventPayload
) : Event<AccessExceptionEventPayload>(
    event_type = "access_exception",
    event_name = "无法访问业务内容",
    timestamp = timestamp,
    applet_id = applet_id,
    applet_ver = applet_ver,
    applet_sequence = applet_sequence,
    is_gray = is_gray,
    basic_pack_version = basic_pack_version,
    organ_id = organ_id,
    api_url = api_url,
    payload = payload
)
