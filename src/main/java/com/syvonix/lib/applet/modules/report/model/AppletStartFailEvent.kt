/*
 * Models one applet start-failure event: the event type and name are fixed here, and every other
 * value is forwarded unchanged to Event.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * The two named arguments are followed by positional ones, so Kotlin requires event_type and
 * event_name to be Event's first two parameters and the rest to follow in this order.
 */
data class AppletStartFailEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: AppletStartFailEventPayload
) : Event<EventPayload>(
    event_type = "start_fail",
    event_name = "启动失败",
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
