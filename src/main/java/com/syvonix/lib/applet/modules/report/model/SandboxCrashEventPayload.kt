/*
 * Payload for a sandbox crash event, holding only a private event description.
 */
package com.syvonix.lib.applet.modules.report.model

data class SandboxCrashEventPayload(
    // 事件描述
    private val event_desc: String
) : EventPayload()
