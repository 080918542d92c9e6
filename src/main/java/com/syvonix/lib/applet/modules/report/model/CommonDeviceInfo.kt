/*
 * Device identity and operating system details attached to a common report record.
 */
package com.syvonix.lib.applet.modules.report.model

data class CommonDeviceInfo(
    val device_id: String,
    val model: String,
    val os: String,
    val os_version: String
)
