/*
 * Turns applet start, close, page, access-exception and custom monitoring calls into typed events
 * and routes them to registered listeners, each of which must be a PrivateReporter. Each non-empty
 * record method builds an Event and hands it to recordEvent. recordEvent converts the Event to a
 * ReportEvent, picks the first listener whose server matches, runs the report-config check only
 * when the event's apiUrl equals that listener's apiServer, and then asks checkSingleReport. When
 * that answers false, recordReportEvent stores the event in the store for its apiUrl and lets
 * every listener check it. getEvents and removeEvents read and prune those stores by server URL,
 * and with no listeners registered events are only logged.
 */
package app.report.privatereport

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.google.gson.JsonObject
import app.store.StoreRegistry
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEventPayload
import com.syvonix.lib.applet.modules.report.model.ApmMonitorEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEventPayload
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PageHideEvent
import com.syvonix.lib.applet.modules.report.model.PageHideEventPayload
import com.syvonix.lib.applet.modules.report.model.PageShowEvent
import com.syvonix.lib.applet.modules.report.model.PageShowEventPayload
import com.syvonix.lib.applet.modules.report.model.gson
import com.syvonix.lib.applet.modules.report.model.toReportEvent

private const val TAG = "EventRecorder"

/**小程序私有化上报*/
internal class EventRecorder {

    internal interface RecorderListener

    /**
     * Insertion-ordered set: the same listener instance added twice is kept once, and recordEvent
     * picks the earliest-added listener that matches.
     */
    private val callbacks: MutableSet<RecorderListener> by lazy {
        linkedSetOf<RecorderListener>()
    }

    fun addCallback(listener: RecorderListener) {
        callbacks.add(listener)
    }

    /**
     * Function reference resolved on every use with a server URL, so reads and writes go through
     * the store returned for that URL.
     */
    private val storeProvider = StoreRegistry::getReportEventStore

    fun recordStartDesc(
        appletId: String,
        appletVersion: String,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
    ) {
    }

    /**
     * The event timestamp is start, and payload load_time receives stop unchanged.
     */
    fun recordStart(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        stop: Long,
        desc: String,
        start: Long,
        startType: String,
        path: String,
    ) {
        recordEvent(
            AppletStartEvent(
                timestamp = start,
                applet_id = appletId,
                applet_ver = appletVersion,
                applet_sequence = appletSequence,
                is_gray = isGray,
                basic_pack_version = frameworkVersion,
                organ_id = organId,
                api_url = apiUrl,
                payload = AppletStartEventPayload(
                    event_desc = desc,
                    load_time = stop,
                    open_type = startType,
                    path = path
                )
            )
        )
    }

    /**
     * Timestamped with stop, and only the description goes into the payload.
     */
    fun recordStartFail(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        stop: Long,
    ) {
        recordEvent(
            AppletStartFailEvent(
                timestamp = stop,
                applet_id = appletId,
                applet_ver = appletVersion,
                applet_sequence = appletSequence,
                is_gray = isGray,
                basic_pack_version = frameworkVersion,
                organ_id = organId,
                api_url = apiUrl,
                payload = AppletStartFailEventPayload(
                    event_desc = desc
                )
            )
        )
    }

    /**
     * Timestamped with stop. duration, start and path go into the payload, with duration passed as
     * given rather than computed from start and stop.
     */
    fun recordClose(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        stop: Long,
        start: Long,
        duration: Long,
        path: String,
    ) {
        recordEvent(
            AppletCloseEvent(
                timestamp = stop,
                applet_id = appletId,
                applet_ver = appletVersion,
                applet_sequence = appletSequence,
                is_gray = isGray,
                basic_pack_version = frameworkVersion,
                organ_id = organId,
                api_url = apiUrl,
                payload = AppletCloseEventPayload(
                    duration,
                    start,
                    path
                )
            )
        )
    }

    /**
     * Timestamped with stop, and the payload holds the accessed url and the description.
     */
    fun recordAccessException(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        stop: Long,
    ) {
        recordEvent(
            AccessExceptionEvent(
                timestamp = stop,
                applet_id = appletId,
                applet_ver = appletVersion,
                applet_sequence = appletSequence,
                is_gray = isGray,
                basic_pack_version = frameworkVersion,
                organ_id = organId,
                api_url = apiUrl,
                payload = AccessExceptionEventPayload(
                    url,
                    desc
                )
            )
        )
    }

    /**
     * Timestamped with the current time, with applet_sequence 0 and is_gray false because this
     * method takes neither value. payload must be JSON text: Gson throws JsonSyntaxException on
     * malformed input, and a null parse result becomes an empty JsonObject.
     */
    fun recordCustomEvent(
        appletId: String,
        appletVersion: String,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        payload: String,
    ) {
        recordEvent(
            ApmMonitorEvent(
                event_type = eventType,
                event_name = eventName,
                timestamp = System.currentTimeMillis(),
                applet_id = appletId,
                applet_ver = appletVersion,
                applet_sequence = 0,
                is_gray = false,
                basic_pack_version = frameworkVersion,
                organ_id = organId,
                api_url = apiUrl,
                payload = gson.fromJson(payload, JsonObject::class.java) ?: JsonObject()
            )
        )
    }

    /**
     * Uses the caller's timestamp and puts the page id and path into the payload.
     */
    fun recordPageShow(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
    ) {
        recordEvent(
            PageShowEvent(
                timestamp = timestamp,
                applet_id = appletId,
                applet_ver = appletVersion,
                applet_sequence = appletSequence,
                is_gray = isGray,
                basic_pack_version = frameworkVersion,
                organ_id = organId,
                api_url = apiUrl,
                payload = PageShowEventPayload(
                    pageId,
                    pagePath
                )
            )
        )
    }

    /**
     * Mirrors recordPageShow with a PageHideEvent and the caller's timestamp.
     */
    fun recordPageHide(
        appletId: String,
        appletVersion: String,
        appletSequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long,
    ) {
        recordEvent(
            PageHideEvent(
                timestamp = timestamp,
                applet_id = appletId,
                applet_ver = appletVersion,
                applet_sequence = appletSequence,
                is_gray = isGray,
                basic_pack_version = frameworkVersion,
                organ_id = organId,
                api_url = apiUrl,
                payload = PageHideEventPayload(
                    pageId,
                    pagePath
                )
            )
        )
    }

    /**
     * Every event is logged first, before any listener check.
     */
    fun <Payload> recordEvent(event: Event<Payload>) {
        FinAppTrace.d(TAG, "record $event")
        // With no listeners the event is dropped here and not stored.
        if (callbacks.isEmpty()) {
            FinAppTrace.d(TAG, "record callbacks is empty")
            return
        }
        val reportEvent = event.toReportEvent()
        // The cast inside the predicate throws ClassCastException for a listener that is not a
        // PrivateReporter. If no listener matches the server, the event is dropped without being
        // stored.
        val reporter = callbacks.firstOrNull {
            it as PrivateReporter
            it.matchesServer(reportEvent)
        }
        if (reporter != null) {
            reporter as PrivateReporter
            // Stores the event only when given true and when checkSingleReport then answers false.
            // Given false, it does nothing.
            val recordReporter = { checked: Boolean ->
                if (checked) {
                    reporter.checkSingleReport(reportEvent) {
                        if (!it) {
                            recordReportEvent(reportEvent)
                        }
                    }
                }
            }
            // The config check runs only for events aimed at this reporter's own apiServer, with
            // recordReporter wrapped in an EventTypeFilter alongside the event. Any other apiUrl
            // invokes recordReporter with false, so such an event is neither checked nor stored.
            if (reportEvent.apiUrl == reporter.finStoreConfig.apiServer) {
                reporter.reportConfigManager.checkReportConfigCache(
                    EventTypeFilter(reportEvent, recordReporter)
                )
            } else {
                recordReporter.invoke(false)
            }
        }
    }

    /**
     * Persists before notifying, so the event is already in its store when each listener's
     * checkReport runs, in insertion order.
     */
    fun recordReportEvent(event: ReportEvent) {
        FinAppTrace.d(TAG, "recordReportEvent : $event")
        storeProvider(event.apiUrl).addEvent(event)
        callbacks.forEach {
            it as PrivateReporter
            it.checkReport(event)
        }
    }

    /**
     * Returns null when the store loads null. Otherwise it returns the first count events in store
     * order, or fewer if fewer exist: 5 stored with count 3 gives 3. take throws
     * IllegalArgumentException for a negative count.
     */
    fun getEvents(apiServer: String, count: Int): List<ReportEvent>? {
        return storeProvider(apiServer).loadAll()?.take(count)
    }

    /**
     * Removes exactly the given events from the store for apiServer.
     */
    fun removeEvents(apiServer: String, events: List<ReportEvent>) {
        storeProvider(apiServer).removeAll(events)
    }

}
