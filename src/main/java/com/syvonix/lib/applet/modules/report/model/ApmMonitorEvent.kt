package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * Unlike AccessExceptionEvent, the type and name come from the caller, so one class carries any
 * monitoring event, with a free-form JsonObject payload instead of an EventPayload subclass.
 */
data class ApmMonitorEvent(
    override val event_type: String,
    override val event_name: String,
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: JsonObject
) : Event<JsonObject>(
    event_type = event_type,
    event_name = event_name,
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
