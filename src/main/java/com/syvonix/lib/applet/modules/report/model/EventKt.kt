/*
 * Defines the event type codes and their display names, and converts between the in-memory Event
 * and the stored ReportEvent entity. toReportEvent flattens the payload into a JSON string using
 * the shared Gson instance. toEvent parses that string back and picks the payload class from the
 * event type, so both functions must agree on the type codes.
 */
@file:JvmName("EventKt")

package com.syvonix.lib.applet.modules.report.model

import com.syvonix.lib.applet.db.entity.ReportEvent
import com.google.gson.Gson
import com.google.gson.JsonObject
import app.util.orZero
import java.util.UUID

const val REPORT_EVENT_TYPE_APPLET_START = "applet_start"
const val REPORT_EVENT_TYPE_APPLET_CLOSE = "applet_close"
const val REPORT_EVENT_TYPE_APPLET_START_FAIL = "start_fail"
const val REPORT_EVENT_TYPE_PAGE_SHOW = "page_show"
const val REPORT_EVENT_TYPE_PAGE_HIDE = "page_hide"

const val REPORT_EVENT_TYPE_SANDBOX_CRASH = "sandbox_crash"
const val REPORT_EVENT_NAME_SANDBOX_CRASH = "安全沙箱崩溃"

const val REPORT_EVENT_TYPE_ACCESS_EXCEPTION = "access_exception"
const val REPORT_EVENT_NAME_ACCESS_EXCEPTION = "无法访问业务内容"

const val REPORT_EVENT_NAME_APPLET_START = "小程序启动"
const val REPORT_EVENT_NAME_APPLET_CLOSE = "小程序关闭"
const val REPORT_EVENT_NAME_APPLET_START_FAIL = "启动失败"
const val REPORT_EVENT_NAME_PAGE_SHOW = "页面显示"
const val REPORT_EVENT_NAME_PAGE_HIDE = "页面隐藏"

const val APPLET_START_TYPE_COLD = "cold_start"
const val APPLET_START_TYPE_HOT = "hot_start"

/**
 * Exposed as a static field on EventKt so that Java callers share the one Gson instance both
 * converters use.
 */
@JvmField
val gson: Gson = Gson()

/**
 * Missing text columns become empty strings through orEmpty. The event type and name are copied
 * straight from the stored row.
 */
fun ReportEvent.toEvent(): Event<Any> {
    return Event(
            this.eventType,
            this.eventName,
            this.timestamp,
            this.appletId.orEmpty(),
            this.appletVersion.orEmpty(),
            this.appletSequence.orZero(),
            this.isGray,
            this.basicPackVersion.orEmpty(),
            this.organId.orEmpty(),
            this.apiUrl,
            // Known event types get their typed payload, the rest stay plain JSON objects
            when (eventType) {
                REPORT_EVENT_TYPE_APPLET_START -> gson.fromJson(this.payload, AppletStartEventPayload::class.java)
                REPORT_EVENT_TYPE_PAGE_SHOW -> gson.fromJson(this.payload, PageShowEventPayload::class.java)
                REPORT_EVENT_TYPE_PAGE_HIDE -> gson.fromJson(this.payload, PageHideEventPayload::class.java)
                else -> gson.fromJson(this.payload, JsonObject::class.java)
            }
    )
}

/**
 * Each call draws a new random UUID as the entity's first argument, so converting the same event
 * twice gives two rows with different ids. A String payload is stored unchanged, because Gson
 * would otherwise wrap it in quotes.
 */
fun <Payload> Event<Payload>.toReportEvent(): ReportEvent {
    return ReportEvent(
            UUID.randomUUID().toString(),
            this.event_type,
            this.event_name,
            this.timestamp,
            this.applet_id,
            this.applet_ver,
            this.applet_sequence,
            this.is_gray,
            this.basic_pack_version,
            this.organ_id,
            this.api_url,
            when (payload) {
                is String -> payload as String
                else -> gson.toJson(this.payload)
            }
    )
}
