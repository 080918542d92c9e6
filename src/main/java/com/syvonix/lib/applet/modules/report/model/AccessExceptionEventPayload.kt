/*
 * Holds the URL and description carried by an access-exception event.
 */
package com.syvonix.lib.applet.modules.report.model

data class AccessExceptionEventPayload(
    private val url: String,
    /**
     * 事件描述
     */
    private val event_desc: String
) : EventPayload()
