/*
 * Device identity plus brand, model, OS and screen size, all held as plain strings.
 */
package com.syvonix.lib.applet.modules.report.model

data class DeviceInfo(
    val device_id: String,
    val os: String,
    val os_version: String,
    val brand: String,
    val model: String,
    val screen_size: String
)
