/*
 * Groups app and device info, the event list, the report timestamp and an extra-info map into one
 * report record.
 */
package com.syvonix.lib.applet.modules.report.model

data class PrivateReportRecord(
    // 小程序基本信息
    val app_info: AppInfo,
    // 设备信息
    val device_info: DeviceInfo,
    // 事件列表
    val events: List<Event<Any>>,
    // 上报时间戳
    val report_time: Long,
    // 扩展信息
    val extend_info: Map<String, Any>
)
