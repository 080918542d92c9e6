/*
 * Holds reporting settings with defaults, and converts them to and from JSON through the shared
 * gSon instance.
 */
package com.syvonix.lib.applet.modules.report.model

import com.syvonix.lib.applet.modules.common.gSon

/**
 * The default interval works out as 720 * 60 * 1000 = 43,200,000 ms, which still fits in an Int.
 */
data class ReportConfigCache constructor(
    // 是否允许数据上报
    val reportable: Boolean = true,
    // 上报数据条数阈值
    val reportCountThreshold: Int = 100,
    // 数据上报间隔（ms）
    val reportInterval: Int = 720 * 60 * 1000, // 12h
    // 上报数据大小阈值（byte）
    val reportMsgSizeThreshold: Int = 10240,
    // 允许上报的事件类型
    val reportMsgTypes: List<String> = listOf("applet_start"),
    // 缓存时间
    val cacheTime: Long = -1
) {

    fun toJson(): String {
        return gSon.toJson(this)
    }

    companion object {
        /**
         * Returns null rather than throwing when parsing fails, after printing the stack trace.
         */
        fun fromJson(json: String): ReportConfigCache? {
            return try {
                gSon.fromJson(json, ReportConfigCache::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }
    }
}
