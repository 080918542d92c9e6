/*
 * Event payload holding one optional description string, kept private.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppletStartFailEventPayload(
    private val event_desc: String?
) : EventPayload()
