/*
 * Builds and sends signed private report requests for recorded events that belong to the
 * configured API server. checkReport pulls the stored events for that server and passes a
 * ReportTrigger to the report config manager. reportEvents wraps events with app and device info,
 * signs the request, stamps the last report time and removes the stored entities before queueing a
 * ReportTask. checkSingleReport signs one event and, once the config is loaded, sends it alone
 * through reportSingle when its JSON size exceeds the configured threshold. Each send path shown
 * here is queued through checkReportConfigCache.
 */
package app.report.privatereport

import android.annotation.SuppressLint
import android.app.Application
import android.os.Build
import app.device.imei.DeviceInfo2
import app.store.update.AppStore
import app.store.update.StoreImpl
import app.task.PersistentCache
import app.util.getAppLabel
import app.util.getPackageName
import app.util.getScreenHeight
import app.util.getScreenWidth
import app.util.getVersionName
import app.util.orZero
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.AppInfo
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.report.model.toEvent
import com.syvonix.lib.applet.rest.model.PrivateReportExp
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import kotlin.jvm.internal.Ref

private const val TAG = "PrivateReporter"

internal class PrivateReporter(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStore: AppStore
) : EventRecorder.RecorderListener {

    // Persisted separately for each API server
    private val lastReportTimeCache =
        PersistentCache(application, "${(finStore as StoreImpl).storeConfig.apiServer}_lastReportTime", 0L)
    /**
     * Backed by a per-server key, so reads and writes of this property go through PersistentCache;
     * it is set in init and whenever reportEvents builds a batch.
     */
    var lastReportTime by lastReportTimeCache

    private val finStoreConfigLazy = lazy {
        (finStore as StoreImpl).storeConfig
    }
    /**
     * finStore must be a StoreImpl, since lastReportTimeCache already casts it during
     * construction, before this lazy value is first read.
     */
    val finStoreConfig by finStoreConfigLazy

    private val deviceManagerLazy = lazy {
        DeviceInfo2(application)
    }
    val deviceManager by deviceManagerLazy

    private val reportConfigManagerLazy = lazy {
        ReportConfigManager(application, finStore)
    }
    val reportConfigManager by reportConfigManagerLazy

    /**
     * Read once at construction from the app config flag and passed as the compression argument
     * when ScheduleReportAction posts a report.
     */
    val apmCompression = if (finAppConfig.isEnableApmDataCompression) {
        "gzip"
    } else {
        ""
    }

    init {
        // A stored value of 0, the value given to PersistentCache above, is replaced with the
        // current time, so the first run counts from its own construction rather than from the
        // epoch.
        if (lastReportTime == 0L) {
            lastReportTime = System.currentTimeMillis()
        }
    }

    fun checkReport(event: ReportEvent) {
        // Events recorded for a different API server are ignored here; matchesServer performs the
        // same comparison.
        if (event.apiUrl != finStoreConfig.apiServer) return

        FinAppTrace.d(TAG, "checkReport events lastReportTime : $lastReportTime")

        // Passes 300 as the second argument to the recorder's query for this server's events.
        val reportEventList = eventRecorder.getEvents(finStoreConfig.apiServer, 300)
        val reportEventSize = reportEventList?.size
        FinAppTrace.d(TAG, "checkReport events : $reportEventSize, $reportEventList")

        // A null or empty list leaves nothing to trigger, so the config manager is only contacted
        // when at least one event is stored.
        if (reportEventSize != null && reportEventSize >= 1) {
            reportConfigManager.checkReportConfigCache(
                ReportTrigger(this, reportEventSize, reportEventList)
            )
        }
    }

    @SuppressLint("HardwareIds")
    fun getDeviceInfo(): DeviceInfo {
        val brand = Build.BRAND
        val model = Build.MODEL

        // The same device id is also sent as deviceUuid in each request's PrivateReportExp.
        val imeiOrId = deviceManager.getOrCreateDeviceId()
        // Height comes first, e.g. height 2340 and width 1080 give "2340*1080".
        val resolution = "${application.getScreenHeight()}*${application.getScreenWidth()}"
        val systemVersion = Build.VERSION.RELEASE
        return DeviceInfo(
            device_id = imeiOrId,
            os = "Android",
            os_version = systemVersion,
            brand = brand,
            model = model,
            screen_size = resolution
        )
    }

    /**
     * Must be called for the recorder to notify this instance; nothing in this class registers it
     * on its own.
     */
    fun registerReporter() {
        eventRecorder.addCallback(this)
    }

    fun matchesServer(event: ReportEvent): Boolean {
        return event.apiUrl == finStoreConfig.apiServer
    }

    fun checkSingleReport(event: ReportEvent, result: (hasReported: Boolean) -> Unit) {
        // Events from another server are answered as not handled, without building or sending
        // anything.
        if (event.apiUrl != finStoreConfig.apiServer) {
            result(false)
            return
        }

        val appInfo = getAppInfo()

        val deviceInfo = getDeviceInfo()

        val eventList = listOf(event.toEvent())

        val curTime = System.currentTimeMillis()
        val reportRecord = PrivateReportRecord(
            app_info = appInfo,
            device_info = deviceInfo,
            events = eventList as List<Event<Any>>,
            report_time = curTime,
            extend_info = finAppConfig.apmExtendInfo ?: mapOf()
        )

        val exp = PrivateReportExp(deviceUuid = deviceManager.getOrCreateDeviceId())

        val req = PrivateReportReq(reportRecord, exp)

        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

        reportConfigManager.checkReportConfigCache(object : ReportConfigManager.ConfigCallback {
            override fun onReportConfigLoaded(reportConfigCache: ReportConfigCache) {
                // Size is the UTF-8 byte length of the serialized request, or 0 if serialization
                // yields null; e.g. 5000 bytes against a threshold of 4096 sends it alone and
                // answers true.
                val reqSize = gSon.toJson(req)?.toByteArray()?.size.orZero()
                FinAppTrace.d(
                    TAG,
                    "onCheckSingleReport reqSize : $reqSize, event : $event, reportConfigCache : $reportConfigCache"
                )
                // Events too large for a batch are sent on their own
                if (reqSize > reportConfigCache.reportMsgSizeThreshold) {
                    reportSingle(req)
                    result(true)
                } else {
                    result(false)
                }
            }
        })
    }

    fun getAppInfo(): AppInfo {
        // A missing package name, label or version name is replaced rather than failing the
        // report.
        val packageName = getPackageName(application) ?: ""
        val appName = getAppLabel(application) ?: ""
        val versionName = getVersionName(application) ?: ""
        val appKey = finStoreConfig.sdkKey
        val finAppletVersion = "2.34.1"
        val fingerprint = finStoreConfig.fingerprint

        return AppInfo(
            app_id = packageName,
            name = appName,
            app_version = versionName,
            sdk_key = appKey,
            sdk_version = finAppletVersion,
            finger = fingerprint
        )
    }

    /**
     * reportEventList holds the stored entities removed from the recorder, while eventList holds
     * the converted events placed in the request.
     */
    fun reportEvents(reportEventList: List<ReportEvent>, eventList: List<Event<Any>>) {
        val appInfo = getAppInfo()

        val deviceInfo = getDeviceInfo()

        val reportRecord = PrivateReportRecord(
            app_info = appInfo,
            device_info = deviceInfo,
            events = eventList,
            report_time = System.currentTimeMillis(),
            extend_info = finAppConfig.apmExtendInfo ?: mapOf()
        )

        FinAppTrace.d(TAG, "report : $reportRecord")

        val exp = PrivateReportExp(deviceUuid = deviceManager.getOrCreateDeviceId())

        val req = PrivateReportReq(reportRecord, exp)

        req.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)

        // Stamped before the request is sent, so the time marks when the batch was built, not when
        // the server accepted it.
        lastReportTime = System.currentTimeMillis()

        // The entities are removed from this server's store before the send is queued.
        eventRecorder.removeEvents(finStoreConfig.apiServer, reportEventList)

        // The retry counter starts at 0 and is shared by reference with ReportTask.
        val retryTimes = Ref.IntRef().apply { element = 0 }
        val logger = LastReportTimeLogger(this)

        val reportTask = ReportTask(this, retryTimes, req, logger)

        // The task is only handed to the config manager here, wrapped in ReportConfigListener, so
        // nothing is sent from this method until the report configuration is loaded.
        reportConfigManager.checkReportConfigCache(ReportConfigListener(reportTask))
    }

    @SuppressLint("StaticFieldLeak")
    private fun reportSingle(req: PrivateReportReq) {
        val retryTimes = Ref.IntRef().apply { element = 0 }
        // Checks the config a second time: ReportableFilter drops the action unless the
        // configuration is reportable, even though checkSingleReport has already answered true.
        val action = ScheduleReportAction(this, retryTimes, req)
        reportConfigManager.checkReportConfigCache(ReportableFilter(action))
    }
}
