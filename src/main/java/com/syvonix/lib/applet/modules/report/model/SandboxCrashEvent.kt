package com.syvonix.lib.applet.modules.report.model

/**
 * 安全沙箱崩溃事件
 * event_type = sandbox_crash
 */
data class SandboxCrashEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: SandboxCrashEventPayload
) : Event<EventPayload>(
    "sandbox_crash",
    "安全沙箱崩溃",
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
