package app.store.update

import android.annotation.SuppressLint
import android.app.Application
import android.os.AsyncTask
import android.os.Handler
import android.os.Looper
import app.aidl.router.FinAppAidlRouter
import app.network.http.ApiCall
import app.network.http.ApiCallback
import app.network.http.HttpResponse
import app.store.framework.FrameworkVersionManager
import app.util.getFileMd5
import app.util.getNetworkType
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchResp
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import java.io.File
import java.io.FileFilter
import java.io.FilenameFilter
import java.net.SocketTimeoutException
import kotlin.jvm.internal.Ref

/**
 * Holds the store's shared state (application, cache path, config) and routes fetched, downloaded
 * or failed applet info back to the host through the IPC and AIDL routers.
 */
class StoreImpl {
    /**
     * Handles the store fetch for one applet. requestId and errorMessage are shared refs, so
     * whatever is written here stays visible to the code that created them after this returns.
     */
    inner class AppletFetchCallback2(
        val appletId: String,
        val envVersion: String,
        val callback: FinCallback<*>,
        val applet: FinApplet,
        val requestId: Ref.ObjectRef<String>,
        val errorMessage: Ref.ObjectRef<String>,
        val appId: String,
        val sequence: Int?,
    ) : ApiCallback<ApiResponse<EncryptInfo<FinStoreApp>>> {

        override fun onFailure(call: ApiCall<ApiResponse<EncryptInfo<FinStoreApp>>>, t: Throwable) {
            // A socket timeout reports code 0, any other failure reports -1. That lets callers
            // tell a timeout apart from other errors.
            if (t is SocketTimeoutException) {
                errorMessage.element = t.localizedMessage.ifBlank { "Socket timeout" }
                callback.onError(0, errorMessage.element)
            } else {
                errorMessage.element = t.localizedMessage ?: ""
                callback.onError(-1, errorMessage.element)
            }
            // Failure events are recorded only for the "release" environment. The sequence falls
            // back to -1 when it is null.
            if (envVersion == "release") {
                eventRecorder.recordEvent(
                    appId = appId,
                    clientId = "",
                    code = sequence ?: -1,
                    reLaunch = false,
                    frameworkVersion = "",
                    appletVersion = "",
                    fromScheme = storeConfig.apiServer,
                    errorRequestId = requestId.element,
                    errorMessage = errorMessage.element,
                    launchTime = System.currentTimeMillis()
                )
            }
        }

        /**
         * The parse task holds this callback, which is an inner class of StoreImpl. It runs on the
         * shared pool so decrypting and parsing stay off the calling thread.
         */
        @SuppressLint("StaticFieldLeak")
        override fun onResponse(
            call: ApiCall<ApiResponse<EncryptInfo<FinStoreApp>>>,
            response: HttpResponse<ApiResponse<EncryptInfo<FinStoreApp>>>
        ) {
            if (response.isSuccessful) {
                EncryptedAppParseTask(this, response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                val httpCode = response.code()
                val resultString = response.body?.string()
                val respError = resultString.getResponseError()
                // For 403 and 404 the error code from the body is passed on. For any other status
                // the error text is passed on. Either is empty when the body has no parsable
                // error.
                if (httpCode != 403 && httpCode != 404) {
                    callback.onError(httpCode, respError?.error.orEmpty())
                } else {
                    callback.onError(httpCode, respError?.errcode.orEmpty())
                }
                // The body text is stored whole as the error message, or an empty string when
                // there is no body.
                requestId.element = response.rawResponse?.request?.errorDetail?.requestId ?: ""
                errorMessage.element = resultString ?: ""
                if (envVersion == "release") {
                    eventRecorder.recordEvent(
                        appId = appId,
                        clientId = "",
                        code = sequence ?: -1,
                        reLaunch = false,
                        frameworkVersion = "",
                        appletVersion = "",
                        fromScheme = storeConfig.apiServer,
                        errorRequestId = requestId.element,
                        errorMessage = errorMessage.element,
                        launchTime = System.currentTimeMillis()
                    )
                }
            }
        }
    }

    /**
     * Handed to lazy so the main-looper Handler is built only on first use.
     */
    object MainHandlerProvider : () -> Handler {
        override fun invoke(): Handler {
            return Handler(Looper.getMainLooper())
        }
    }

    internal lateinit var application: Application
    internal lateinit var cachePath: String
    private lateinit var reporter: Reporter

    internal lateinit var storeConfig: StoreConfig
    private var extraPackages: List<String>? = null
    private val mainHandler: Handler by lazy(MainHandlerProvider)
    private lateinit var licenseConfigManager: FrameworkVersionManager

    /**
     * 上次检查更新的时间戳
     */
    var lastIntervalCheckTime: Long = 0L

    /**
     * Created on first call rather than at construction. The handler lambda is passed unevaluated,
     * so the Handler is only made when the manager asks for it.
     */
    internal fun getLicenseConfigManager(): FrameworkVersionManager {
        if (!::licenseConfigManager.isInitialized) {
            licenseConfigManager = FrameworkVersionManager(this) { mainHandler }
        }
        return licenseConfigManager
    }

    inner class AppletInfoCallback(
        val appletId: String, val sequence: Int, val isFlagOnly: Boolean, val storeImpl: StoreImpl,
        val appInfo: AppInfo,
    )

    /**
     * Built on first use from storeConfig, cachePath and extraPackages. storeConfig and cachePath
     * must be set before the first call, or lateinit access throws.
     */
    fun getReporter(): Reporter {
        if (!::reporter.isInitialized) {
            reporter = Reporter(storeConfig, cachePath, extraPackages)
        }
        return reporter
    }

    fun sendAppletInfo(
        appletId: String,
        appInfo: AppInfo,
        reLaunch: Boolean,
        needMiniProgramCallback: Boolean
    ) {
        // When a mini-program callback is wanted, the info goes through the AIDL router as a
        // notification. Otherwise it starts the mini program through the IPC.
        if (needMiniProgramCallback) {
            FinAppAidlRouter.notifyAppletInfoById(
                appletId,
                reLaunch,
                null,
                appInfo
            )
        } else {
            FinAppIpc.startMiniProgramById(
                appletId,
                reLaunch,
                null,
                appInfo
            )
        }
    }

    fun sendAppletInfoBasic(appletId: String, appInfo: AppInfo) {
        FinAppAidlRouter.notifyAppletInfoBasic(
            appletId, false, null, appInfo
        )
    }

    fun sendAppletFlag(appletId: String, isForceUpdate: Boolean) {
        FinAppAidlRouter.notifyAppletInfoFlagById(
            appletId,
            isForceUpdate,
            FinCallback.ERROR_APP_INSTALLED,
            ""
        )
    }

    fun sendAppletInfoFlag(appletId: String, appInfo: AppInfo?, reLaunch: Boolean) {
        FinAppIpc.notifyAppletInfoFlag(
            appletId,
            reLaunch,
            FinCallback.ERROR_APP_INSTALLED,
            "",
            appInfo
        )
    }

    /**
     * Uses reporter directly, not getReporter(). getReporter() must have run first, or this throws
     * because reporter is not initialized.
     */
    internal fun recordStartEvent(
        appId: String,
        version: String,
        code: Int,
        appletType: String,
        inGrayRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        fromScheme: String,
        errorMessage: String
    ) {
        reporter.reportAppletStart(
            appId = appId,
            version = version,
            code = code,
            appletType = appletType,
            inGrayRelease = inGrayRelease,
            frameworkVersion = frameworkVersion,
            groupId = groupId,
            fromScheme = fromScheme,
            errorMessage = errorMessage
        )
    }

    /**
     * Does nothing when packages is null. With a non-empty package list every entry in cachePath
     * is scanned. With an empty list only the entry named exactly newApplet.path is scanned.
     */
    fun deleteOldArchives(newApplet: FinApplet) {
        newApplet.packages?.let { pkgs ->
            val root = File(cachePath)
            root.listFiles { _, s ->
                if (pkgs.isNotEmpty()) true else s == newApplet.path
            }?.forEach { file ->
                if (file.isDirectory) {
                    // Inside each directory, everything the filter accepts is deleted. Delete
                    // results are ignored.
                    file.listFiles(PackageZipFilter(
                        packages = pkgs,
                        rootDir = cachePath,
                        appletId = newApplet.id.orEmpty(),
                        archiveName = newApplet.id.orEmpty()
                    ))?.forEach { it.delete() }
                }
            }
        }
    }

    class NameMatchFilter constructor(private val targetName: String) : FilenameFilter {
        override fun accept(file: File?, name: String): Boolean {
            return targetName == name
        }
    }

    class PackageZipFilter constructor(
        private val packages: List<Package>?,
        private val rootDir: String,
        private val appletId: String,
        private val archiveName: String
    ) : FileFilter {
        /**
         * Returns false, meaning keep the file, for the current archives. That is each package zip
         * when packages is non-empty, otherwise the zip named after archiveName. Matching is a
         * substring test on the absolute path, for example "<root>/<id>/main.zip".
         */
        override fun accept(file: File?): Boolean {
            if (packages.isNullOrEmpty().not()) packages?.forEach {
                val absolutePath = file?.absolutePath
                if (absolutePath?.contains("$rootDir/$appletId/${it.name}.zip") == true) {
                    return false
                }
            }
            else if (file?.absolutePath?.contains("$rootDir/$appletId/$archiveName.zip") == true) {
                return false
            }
            return true
        }
    }

    /**
     * Turns a batch gray-version response into FinApplets off the main thread. It then downloads
     * each changed one, on Wi-Fi only.
     */
    inner class GrayVersionHandler(private val apiUrl: String?) : (GrayAppletVersionBatchResp) -> Unit {
        inner class ConvertTask(
            private val resp: GrayAppletVersionBatchResp
        ) : AsyncTask<Any, Void, List<FinApplet>?>() {

            override fun onPostExecute(finApplets: List<FinApplet>?) {
                // The check time is updated even when nothing comes back, so an empty result still
                // counts as a completed check.
                lastIntervalCheckTime = System.currentTimeMillis()
                if (finApplets.isNullOrEmpty()) {
                    FinAppTrace.d("FinStoreImpl", "finApplets is $finApplets")
                    return
                } else {
                    for (finApplet in finApplets) {
                        getLicenseConfigManager().getFramework(
                            finApplet.id ?: "",
                            finApplet.appletType ?: "",
                            finApplet.groupId ?: "",
                            { frameworkInfo: FrameworkInfo ->
                                val existedApplet = bridgeFindAppletLocal(this@StoreImpl, finApplet.id, finApplet.appletType)
                                // the applet is already stored locally
                                if(existedApplet != null) {
                                    // An identical version, sequence and MD5 means nothing to do.
                                    // A null local MD5 is compared as an empty string.
                                    if (existedApplet.version == finApplet.version
                                        && existedApplet.sequence == finApplet.sequence
                                        && (existedApplet.fileMd5 ?: "") == finApplet.fileMd5
                                    ) {
                                        FinAppTrace.d("FinStoreImpl", "The applet already exists, it does not need to be updated")
                                        return@getFramework
                                    } else {
                                        // When the versions differ, the download is also skipped
                                        // if the local file's MD5 no longer matches the stored
                                        // MD5.
                                        if (existedApplet.fileMd5 != getFileMd5(File(existedApplet.path))) {
                                            FinAppTrace.d("FinStoreImpl","The applet already exists, it does not need to be updated")
                                            return@getFramework
                                        }
                                    }
                                }
                                // Checked after the comparison, so non-Wi-Fi networks only block
                                // downloads that would otherwise happen.
                                if (getNetworkType(application) != "wifi") {
                                    FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates current network is not WiFi")
                                    return@getFramework
                                }
                                getReporter().downloadApplet(finApplet, object : FinCallback<Map<String, String>> {
                                    override fun onError(code: Int, error: String) {
                                        FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates downloadApplet $code & $error")
                                    }

                                    override fun onSuccess(result: Map<String, String>) {
                                        if (existedApplet == null) {
                                            finApplet.frameworkVersion = frameworkInfo.version
                                            finApplet.timeLastUsed = System.currentTimeMillis()
                                            finApplet.path = result["appPath"]
                                            bridgeSaveApplet(this@StoreImpl, finApplet)
                                        } else {
                                            // The existing record is updated in place rather than
                                            // replaced, so its local fields survive while the
                                            // remote metadata and the new path are copied in.
                                            existedApplet.id = finApplet.id
                                            existedApplet.description = finApplet.description
                                            existedApplet.appletType = finApplet.appletType
                                            existedApplet.developer = finApplet.developer
                                            existedApplet.icon = finApplet.icon
                                            existedApplet.info = finApplet.info
                                            existedApplet.name = finApplet.name
                                            existedApplet.thumbnail = finApplet.thumbnail
                                            // Overwritten two lines below with the current time.
                                            existedApplet.timeLastUsed = finApplet.timeLastUsed
                                            existedApplet.url = finApplet.url
                                            existedApplet.timeLastUsed = System.currentTimeMillis()
                                            existedApplet.version = finApplet.version
                                            existedApplet.versionDescription = finApplet.versionDescription
                                            existedApplet.sequence = finApplet.sequence
                                            existedApplet.fileMd5 = finApplet.fileMd5 ?: ""
                                            existedApplet.apiUrl = finApplet.apiUrl
                                            existedApplet.frameworkVersion = frameworkInfo.version
                                            existedApplet.inGrayRelease = finApplet.inGrayRelease
                                            existedApplet.path = result["appPath"]
                                            existedApplet.isNeedCrt = finApplet.isNeedCrt
                                            existedApplet.packages = finApplet.packages
                                            existedApplet.createdBy = finApplet.createdBy
                                            existedApplet.createdTime = finApplet.createdTime
                                            bridgeSaveApplet(this@StoreImpl, existedApplet)
                                        }
                                    }

                                    override fun onProgress(code: Int, total: String) {
                                    }
                                })
                            }, LogFrameworkAction)
                    }
                }
            }

            override fun doInBackground(vararg params: Any?): List<FinApplet>? {
                var finApplets: ArrayList<FinApplet>? = null
                resp.succDataList?.run {
                    // Stays null when succDataList is null, which onPostExecute treats the same as
                    // an empty list.
                    finApplets = ArrayList(10)
                    for (data in this) {
                        val usedApplet = FinAppClient.appletApiManager.getUsedApplet(data.appId.orEmpty())
                        val finApplet = data.toFinApplet(usedApplet?.appletType.orEmpty(), apiUrl)
                        // The hashcode is cleared on each converted applet.
                        finApplet.hashcode = null
                        finApplets?.add(finApplet)
                    }
                }
                return finApplets
            }
        }

        override fun invoke(resp: GrayAppletVersionBatchResp) {
            startConversion(resp)
        }

        fun startConversion(resp: GrayAppletVersionBatchResp) {
            ConvertTask(resp).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    class GrayVersionCallback(private val handler: GrayVersionHandler) : ApiCallback<ApiResponse<GrayAppletVersionBatchResp>?> {
        override fun onFailure(
            call: ApiCall<ApiResponse<GrayAppletVersionBatchResp>?>,
            t: Throwable
        ) {
            FinAppTrace.d("RestUtil", "request onFailure:" + t.localizedMessage)
            FinAppTrace.e("FinStoreImpl", t.localizedMessage)
        }

        override fun onResponse(
            call: ApiCall<ApiResponse<GrayAppletVersionBatchResp>?>,
            response: HttpResponse<ApiResponse<GrayAppletVersionBatchResp>?>
        ) {
            if (response.isSuccessful) {
                // Forced cast. A successful response with a null parsed body throws here.
                val apiResponse = response.parsedBody as ApiResponse<GrayAppletVersionBatchResp>
                handler.startConversion(apiResponse.data)
            } else {
                FinAppTrace.d("RestUtil", "response is not successful:$response")
                var error = response.body?.string()
                val respError = error.getResponseError()
                respError?.error?.let {
                    if (it.isNotBlank()) {
                        // The error text from the body replaces the raw body only when it is not
                        // blank.
                        error = it
                    }
                }
                FinAppTrace.e("FinStoreImpl", Throwable(error).localizedMessage)
            }
        }
    }
}
