/*
 * Holds the close and open times and an optional path for applet close events.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppletCloseEventPayload(
    private val close_time: Long,
    private val open_time: Long,
    private val path: String?
) : EventPayload()
