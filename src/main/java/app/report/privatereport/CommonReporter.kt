/*
 * Sends one snapshot of app, device and environment info to a report endpoint, and skips the send
 * when the snapshot matches the last one the server accepted. reportCommonInfo checks the license
 * config gates, builds the record with buildCommonRecord and compares its JSON to the persisted
 * copy. It then cancels any earlier call and enqueues a signed POST on a client with 10-second
 * connect and read timeouts. The shared reportCallback holds the record being sent and writes its
 * JSON to the persisted cache only on HTTP 200, so data from a failed send is not skipped on the
 * next call. finStore must be a StoreImpl, because it is cast to one.
 */
package app.report.privatereport

import android.app.Application
import android.util.Log
import android.webkit.URLUtil
import app.device.imei.DeviceInfo2
import app.network.http.setSdkCredentials
import app.network.http.sslSocketFactory
import app.store.update.AppStore
import app.store.update.StoreImpl
import app.task.PersistentCache
import app.util.computeSign
import app.util.getPackageName
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.CommonAppInfo
import com.syvonix.lib.applet.modules.report.model.CommonDeviceInfo
import com.syvonix.lib.applet.modules.report.model.CommonReportRecord
import com.syvonix.lib.applet.modules.report.model.EnvInfo
import com.syvonix.lib.applet.rest.model.CommonReportReq
import java.io.IOException
import java.util.concurrent.TimeUnit

private const val TAG = "CommonReporter"

/**上报小程序的通用信息*/
internal class CommonReporter(
    private val application: Application,
    finAppConfig: FinAppConfig,
    private val finStore: AppStore
) {

    //从AppStore中直接获取配制
    val finStoreConfig by lazy {
        (finStore as StoreImpl).storeConfig
    }

    /**上次上报的数据*/
    private var lastCommonReportData: String by PersistentCache(
        application,
        finStoreConfig.apiServer + "_lastCommonReportData",
        ""
    )

    private val mediaTypeJson by lazy {
        "application/json; charset=utf-8".toMediaTypeOrNull()
    }

    //两个超时均为10秒
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .apply { sslSocketFactory() }
        .build()

    /**
     * Holds the most recent request, so that an older send is cancelled before a newer one is
     * enqueued.
     */
    private var call: Call? = null

    /**
     * One callback object is reused for every send. withRecord stores the record being sent and
     * returns this same object for enqueue.
     */
    private val reportCallback = object : Callback {

        var commonReportRecord: CommonReportRecord? = null


        fun withRecord(request: Request, record: CommonReportRecord): Callback {
            this.commonReportRecord = record
            return this
        }

        override fun onResponse(call: Call, response: Response) {
            // Any code other than 200, including other 2xx codes, is logged and leaves the cache
            // untouched.
            if (response.code != 200) {
                Log.e(TAG, response.toString())
            } else {
                FinAppTrace.d(TAG, "report succeed")
                // Saving the sent record's JSON makes a later reportCommonInfo with identical data
                // return early at the comparison step.
                lastCommonReportData = gSon.toJson(commonReportRecord)
            }
        }

        // Network errors are only logged. The cache is unchanged, so the same data is sent again
        // on the next call.
        override fun onFailure(call: Call, e: IOException) {
            FinAppTrace.e(TAG, "okHttpCallback : ${e.localizedMessage}")
        }
    }

    /**
     * Each early return below sends nothing and leaves the cache unchanged.
     */
    fun reportCommonInfo() {
        val frameworkManager = (finStore as StoreImpl).licenseConfigManager
        val licenseConfig = frameworkManager.licenseConfig
        // Stops only when the flag is explicitly false. A missing license config or flag falls
        // through, and a null URL then fails the check below.
        if (licenseConfig?.config?.openCommonAPM == false) {
            return
        }
        val apmUrl = licenseConfig?.config?.commonAPMUrl
        if (!URLUtil.isNetworkUrl(apmUrl)) {
            return
        }
        if (!frameworkManager.isDomainAllowed()) {
            return
        }
        val commonReportRecord = buildCommonRecord(apmUrl ?: "")
        // Compares the serialized record with the JSON saved after the last accepted send, so
        // unchanged data is not sent again.
        if (gSon.toJson(commonReportRecord) == lastCommonReportData) {
            FinAppTrace.d(TAG, "common info does not change")
            return
        }
        FinAppTrace.d(TAG, "report commonInfo : $commonReportRecord")

        // Cancels the earlier call before a new one is created and stored in call.
        call?.cancel()
        val finoLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        val sdkKeys = when (finStoreConfig.cryptType) {
            "SM" -> finoLicenseService.getSDKKeyBySMx()
            else -> finoLicenseService.getSDKKey()
        }
        // Missing key or secret entries become empty strings. The secret feeds the signature
        // below.
        val key = sdkKeys["key"] ?: ""
        val secret = sdkKeys["secret"] ?: ""
        val requestBuilder = Request.Builder().apply {
            setSdkCredentials(
                finStoreConfig.sdkKey,
                finStoreConfig.fingerprint,
                finStoreConfig.cryptType
            )
        }
        val apiUrl = commonReportRecord.env_info
            .domain + finStoreConfig.apiPrefix + "runtime/data-report/apm/common"
        requestBuilder.url(apiUrl)
        requestBuilder.post(
            RequestBody.create(
                mediaTypeJson,
                gSon.toJson(CommonReportReq(commonReportRecord).apply {
                    // Inside apply, timestamp and uuid are the request object's own fields. sign
                    // is set before toJson runs, so it appears in the serialized body.
                    sign = computeSign(
                        sdkSecret = secret, finStoreConfig.cryptType,
                        "timestamp=${timestamp}", "uuid=${uuid}", "secret=${secret}"
                    )
                })
            )
        )
        val request = requestBuilder.build()
        call = httpClient.newCall(request)
        call?.let {
            // withRecord binds this record to the shared callback just before enqueue, so the
            // cache stores exactly the record sent in this request.
            it.enqueue(reportCallback.withRecord(request, commonReportRecord))
        }
    }

    /**
     * Builds the record from the package name, the device id from DeviceInfo2, the Build model and
     * release, and a domain cut down from apmUrl.
     */
    fun buildCommonRecord(apmUrl: String): CommonReportRecord {
        val commonAppInfo = CommonAppInfo(
            app_id = getPackageName(application) ?: "",
            sdk_version = "2.34.1"
        )
        val deviceID = DeviceInfo2(application).getOrCreateDeviceId()
        val mobileModel = android.os.Build.MODEL
        val iOSVersion = android.os.Build.VERSION.RELEASE
        val platform = "Android"
        val osInfo = CommonDeviceInfo(
            deviceID,
            mobileModel,
            platform,
            iOSVersion
        )
        var apmUrl = apmUrl
        apmUrl = if (apmUrl.startsWith("http://")) {
            "http://" + apmUrl.removePrefix("http://").substringBefore("/")
        } else if (apmUrl.startsWith("https://")) {
            "https://" + apmUrl.removePrefix("https://").substringBefore("/")
        } else {
            apmUrl
        }
        val envInfo = EnvInfo(apmUrl)

        return CommonReportRecord(
            commonAppInfo, osInfo, envInfo
        )
    }

}
