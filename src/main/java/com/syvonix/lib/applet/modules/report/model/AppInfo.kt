/*
 * Groups identifying details of the host app and its SDK.
 */
package com.syvonix.lib.applet.modules.report.model

data class AppInfo(
    val app_id: String,
    val name: String,
    val app_version: String,
    val sdk_key: String,

    val sdk_version: String,
    val finger: String
)
