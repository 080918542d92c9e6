/*
 * Groups app, device and environment details; a new ExtendInfo is used when extend_info is
 * omitted.
 */
package com.syvonix.lib.applet.modules.report.model

data class CommonReportRecord(
    val app_info: CommonAppInfo,
    val device_info: CommonDeviceInfo,
    val env_info: EnvInfo,
    val extend_info: ExtendInfo = ExtendInfo()
)
