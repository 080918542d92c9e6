/*
 * Identifies the host app by its id and SDK version for a report record.
 */
package com.syvonix.lib.applet.modules.report.model

data class CommonAppInfo(
    val app_id: String,
    val sdk_version: String
)
