/*
 * Loads the reporting settings (on/off flag, event-count threshold, interval, message-size limit,
 * event types) and hands them to a ConfigCallback. checkReportConfigCache reuses the stored copy
 * while it is under 24 hours old and otherwise calls fetchReportConfig. Every fetch outcome writes
 * the store through updateReportConfigCache, then reads it back with reportConfigCache(). All of
 * these methods share one persisted JSON string, reportConfigCacheString.
 */
package app.report.privatereport

import android.app.Application
import app.device.imei.DeviceInfo2
import app.store.update.AppStore
import app.store.update.StoreImpl
import app.task.PersistentCache
import app.util.computeSign
import app.util.getSecondaryService
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.getResponseError
import java.util.UUID

internal class ReportConfigManager(
    private val application: Application,
    private val finStore: AppStore
) {

    private val finStoreConfig by lazy((finStore as StoreImpl)::storeConfig)

    private val deviceManager by lazy { DeviceInfo2(application) }

    /**
     * The storage key includes the store's API server, so each server keeps its own settings.
     */
    private val reportConfigCache =
        PersistentCache(application, "${(finStore as StoreImpl).storeConfig.apiServer}_reportConfigCache", "")
    /**
     * Reads and writes of this property go through reportConfigCache, so an assignment persists
     * the JSON.
     */
    private var reportConfigCacheString by reportConfigCache

    interface ConfigCallback {

        fun onReportConfigLoaded(reportConfigCache: ReportConfigCache)
    }

    /**
     * Units are seconds and kilobytes here; updateReportConfigCache converts them to milliseconds
     * and bytes.
     */
    private fun defaultReportConfig() =
        ReportConfig(true, 100, 60 * 60 * 12, 10, listOf("applet_start"))

    fun checkReportConfigCache(callback: ConfigCallback) {
        // This local shadows the reportConfigCache property and method of the same name.
        val reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FinAppTrace.d(TAG, "checkReportConfigCache reportConfigCache : $reportConfigCache")
        var lastConfigUpdateTime = if (reportConfigCache != null) {
            reportConfigCache.cacheTime
        } else {
            0L
        }
        if (reportConfigCache == null) {
            fetchReportConfig(callback)
        } else {
            // CACHE_EXPIRATION is 24 hours, but the stored interval defaults to 12 hours. A
            // default cache with cacheTime -1 always counts as expired, so it is fetched again.
            if (System.currentTimeMillis() - lastConfigUpdateTime > CACHE_EXPIRATION) {
                fetchReportConfig(callback)
            } else {
                callback.onReportConfigLoaded(reportConfigCache)
            }
        }
    }

    private fun fetchReportConfig(callback: ConfigCallback) {
        // The timestamp is in seconds, and the UUID is new for each request. Both, with the device
        // id, are signed together with the store config JSON.
        val apiService = getSecondaryService()
        val storeConfigJson = gSon.toJson(finStoreConfig)
        val deviceUuid = deviceManager.getOrCreateDeviceId()
        val timestamp = System.currentTimeMillis() / 1000
        val uuid = UUID.randomUUID().toString()
        apiService.getReportConfig(
            storeConfigJson, deviceUuid, timestamp, uuid, computeSign(
                finAppStoreConfigJson = storeConfigJson,
                "deviceUuid=$deviceUuid",
                "timestamp=$timestamp",
                "uuid=$uuid"
            )
        ).enqueue(object : Callback<ApiResponse<ReportConfig>> {
            override fun onResponse(
                call: Call<ApiResponse<ReportConfig>>,
                response: Response<ApiResponse<ReportConfig>>
            ) {
                if (response.isSuccessful()) {
                    val response = response.body() as ApiResponse<ReportConfig>
                    FinAppTrace.d(TAG, "getReportConfig success")
                    // If data is null, updateReportConfigCache returns without writing. The
                    // callback then gets the previously stored settings, or the defaults.
                    updateReportConfigCache(response.data)
                    callback.onReportConfigLoaded(reportConfigCache())
                } else {
                    FinAppTrace.d("RestUtil", "response is not successful:${response}")
                    val errorBody = response.errorBody()?.string()
                    // Prefer the server's error text, falling back to the raw error body
                    val message = errorBody.getResponseError()?.error?.let { if (it.isBlank()) errorBody else it }
                        ?: errorBody
                    val e = Throwable(message)
                    FinAppTrace.e(TAG, "getReportConfig error : ${e.localizedMessage}")
                    // On an HTTP error the defaults are stored with the current time, so they are
                    // reused for 24 hours before another fetch.
                    updateReportConfigCache(defaultReportConfig())
                    callback.onReportConfigLoaded(reportConfigCache())
                }
            }

            override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                FinAppTrace.e(TAG, "getReportConfig error : ${t.localizedMessage}")
                // A network failure is handled like an HTTP error: defaults are stored and
                // reported.
                updateReportConfigCache(defaultReportConfig())
                callback.onReportConfigLoaded(reportConfigCache())
            }
        })
    }

    /**
     * If the stored string does not parse, it is replaced by defaults and written back, so later
     * reads find valid JSON.
     */
    private fun reportConfigCache(): ReportConfigCache {
        val reportConfigCache = ReportConfigCache.fromJson(reportConfigCacheString)
        FinAppTrace.d(TAG, "getReportConfigCache reportConfigCache : $reportConfigCache")
        val cache: ReportConfigCache = reportConfigCache ?: defaultReportConfigCache()
        reportConfigCacheString = cache.toJson()
        FinAppTrace.d(TAG, "getReportConfigCache reportConfigCacheString : $reportConfigCacheString")
        return cache
    }

    private fun defaultReportConfigCache(): ReportConfigCache {
        // These are the converted defaults: 12 hours in milliseconds and 10 × 1024 bytes.
        // cacheTime is -1 so they never look fresh.
        return ReportConfigCache(true, 100, 43200000, 10240, listOf("applet_start"), -1)
    }

    /**
     * A null reportable becomes false. Every other missing field takes its default. The interval
     * is converted from seconds to milliseconds, for example 43200 becomes 43,200,000, and the
     * size from KB to bytes, 10 becomes 10240. cacheTime is stamped with the current time.
     */
    internal fun updateReportConfigCache(reportConfig: ReportConfig?) {
        FinAppTrace.d(TAG, "updateReportConfigCache reportConfig : $reportConfig")
        if (reportConfig == null) {
            return
        }

        val cache = ReportConfigCache(
            reportConfig.reportable ?: false,
            reportConfig.reportCountThreshold ?: 100,
            (reportConfig.reportInterval ?: (60 * 60 * 12)) * 1000,
            (reportConfig.reportMsgSizeThreshold ?: 10) * 1024,
            reportConfig.reportMsgTypes?.toList() ?: listOf("applet_start"),
            System.currentTimeMillis()
        )

        val cacheJson = cache.toJson()
        FinAppTrace.d(TAG, "updateReportConfigCache reportConfigCacheString : $cacheJson")
        reportConfigCacheString = cacheJson
    }

    companion object {
        private const val TAG = "PrivateReportConfig"

        /**
         * 86,400,000 milliseconds, one day.
         */
        private const val CACHE_EXPIRATION: Long = 1000 * 60 * 60 * 24
    }
}
