package app.store.update

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.getEventRecorder
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.getResponseError
import app.store.StoreRegistry
import app.callback.FrameworkManager
import app.aidl.router.FinAppProcessPool
import app.aidl.router.FinAppAidlRouter
import app.common.Logger
import app.util.orDefault
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import kotlin.jvm.internal.Ref

internal class StoreImpl(private val storeConfig: StoreConfig, private val registry: StoreRegistry) {
    fun fetchDomainCrts(groupId: String) {
        val domainCrtStore = registry.domainCrtStore(groupId)
        val certificates = domainCrtStore.getCertificates()
        // An empty list leaves the client configuration untouched.
        if (certificates.isNotEmpty()) {
            bridgeSetupDomainCrts(groupId, certificates)
        }
    }

    private fun bridgeSaveApplet(applet: FinApplet) {
        registry.appletStore.save(applet)
    }

    private fun bridgeClearDomainCrts(groupId: String) {
        registry.domainCrtStore(groupId).clear()
    }

    /**
     * needCrt and certificates are set before configClient and setup, so setup always runs with
     * the certificate list.
     */
    private fun bridgeSetupDomainCrts(groupId: String, certificates: List<String>) {
        FinAppClientConfig().apply {
            this.needCrt = true
            this.certificates = certificates
        }.also {
            FinAppClient.configClient(groupId, it)
        }.setup()
    }

    fun recordStartEvent(
            uuid: String, releaseType: String, resultCode: Int,
            path: String, hasApplet: Boolean, appletType: String, groupId: String, apiServer: String,
            errMsg: String
    ) {
        getEventRecorder().recordEvent(uuid, releaseType, resultCode, hasApplet, appletType, groupId, apiServer, path, errMsg, System.currentTimeMillis())
    }

    fun sendAppletFlag(appId: String, hasApplet: Boolean) {
        FinAppRouter.sendAppletFlag(appId, hasApplet)
    }


    fun sendAppletInfoFlag(appId: String, appInfo: FinAppInfo, gray: Boolean) {
        FinAppRouter.notifyAppletInfoEx(appId, appInfo, gray)
    }


    private fun bridgeNotifyInfoEx(
            appId: String, appInfo: FinAppInfo,
            hasApplet: Boolean, gray: Boolean
    ) {
        FinAppAidlRouter.notifyAppletInfo(appId, appInfo, gray)
    }

    inner class AppletInfoCallback(
        private val appInfo: FinAppInfo,
        private val appId: String,
        private val context: Context,
        private val code: Int?,
        private val path: String
    ) : FinCallback<FinApplet> {
        override fun onError(errCode: Int, error: String) {
            bridgeShowError(context, appId, false, error)
            recordStartEvent(
                appId, "", Logger.valueOrDefault(-1, code), path, false, "", "",
                storeConfig.apiServer, error
            )
        }

        override fun onSuccess(result: FinApplet) {
            val applet = result
            // A null id from the server keeps the appId this callback was created with.
            appInfo.appId = applet.id.orDefault(appId)
            appInfo.codeId = applet.codeId
            appInfo.userId = applet.developer
            appInfo.appAvatar = applet.icon
            appInfo.appDescription = applet.description
            appInfo.appTitle = applet.name
            appInfo.appThumbnail = applet.thumbnail
            appInfo.appVersion = applet.version
            appInfo.appVersionDescription = applet.versionDescription
            appInfo.sequence = applet.sequence
            appInfo.grayVersion = applet.inGrayRelease
            appInfo.groupId = applet.groupId
            appInfo.groupName = applet.groupName
            appInfo.info = applet.info
            appInfo.frameworkVersion = applet.frameworkVersion
            appInfo.createdBy = applet.createdBy
            appInfo.createdTime = applet.createdTime
            appInfo.md5 = applet.fileMd5
            appInfo.packages = applet.packages
            // The info notice is sent before the framework download starts, so listeners see the
            // new metadata first.
            bridgeNotifyInfoEx(appId, appInfo, false, false)
            FinAppTrace.trace(appId, "get_info_done")
            FinAppTrace.trace(appId, "download")
            getLicenseConfigManager2().getFramework(
                applet.id ?: "", applet.appletType ?: "",
                applet.groupId ?: "",
                FrameworkDownloadAction(this, applet),
                DownloadFailureAction(this)
            )


            if (applet.isNeedCrt) {
                fetchDomainCrts(applet.groupId)
            } else {
                bridgeClearDomainCrts(applet.groupId)
            }
        }

        override fun onProgress(progress: Int, error: String) {}
    }

    fun getLicenseConfigManager2(): FrameworkManager {
        return registry.frameworkManager
    }

    fun getFrameworkManager2(): FrameworkManager {
        return registry.frameworkManager

    }

    /**
     * Clears outdated frameworks and then outdated applet archives for this applet.
     */
    fun deleteOldArchives(applet: FinApplet) {
        registry.frameworkManager.deleteOldFrameworks(applet)
        getFrameworkManager().deleteOldApplets(applet)
    }

    fun sendAppletInfo(
            uuid: String,
            appInfo: FinAppInfo
    ) {
        FinAppAidlRouter.notifyAppletPaths(uuid, appInfo)
    }

    inner class FrameworkInfoCallback(
        private val outerCallback: AppletFetchCallback,
        private val result: FinApplet
    ) :(FrameworkInfo) -> Unit {
        /**
         * The framework version is written to both appInfo and the applet so the saved record and
         * the notified info agree.
         */
        override fun invoke(frameworkInfo: FrameworkInfo) {
            outerCallback.appInfo.frameworkVersion = frameworkInfo.version
            result.frameworkVersion = frameworkInfo.version

            val packages = outerCallback.appInfo.packages
            // With no package list the framework is unzipped first and the applet is saved in the
            // unzip callback. With packages the applet is saved and announced straight away.
            if (packages.isNullOrEmpty()) {
                getFrameworkManager2().unzipFramework(result, FrameworkPackageCallback(this))
            } else {
                bridgeSaveApplet(result)
                sendAppletInfo(outerCallback.traceId, outerCallback.appInfo)
                deleteOldArchives(result)
            }
        }

        inner class FrameworkPackageCallback(
            private val frameworkCallback: FrameworkInfoCallback
        ) : FinCallback<Map<String, Any?>> {
            override fun onError(errCode: Int, error: String) {
                val fetchCallback = frameworkCallback.outerCallback
                recordStartEvent(
                    fetchCallback.traceId,
                    frameworkCallback.result.version ?: "",
                    Logger.valueOrDefault(
                        -1,
                        frameworkCallback.result.sequence
                    ),
                    fetchCallback.path,
                    frameworkCallback.result.inGrayRelease,
                    frameworkCallback.result.frameworkVersion ?: "",
                    frameworkCallback.result.groupId ?: "",
                    storeConfig.apiServer,
                    error
                )
                // Reports that the applet is unavailable under the id resolved so far, which may
                // differ from the one first requested.
                sendAppletFlag(fetchCallback.appIdRef.element, false)
            }

            override fun onSuccess(map: Map<String, Any?>) {
                // The appPath entry is read as a nullable String; a missing key leaves path null,
                // and a value of another type throws.
                frameworkCallback.result.path = map["appPath"] as String?
                bridgeSaveApplet(frameworkCallback.result)
                frameworkCallback.outerCallback.appInfo.appPath =
                    frameworkCallback.result.path
                FinAppTrace.trace(frameworkCallback.outerCallback.traceId, "download_done")
                FinAppTrace.trace(frameworkCallback.outerCallback.traceId, "launch")
                val fetchCallback = frameworkCallback.outerCallback
                bridgeNotifyInfoEx(fetchCallback.appIdRef.element, fetchCallback.appInfo, false, false)
                sendAppletInfoFlag(fetchCallback.appIdRef.element, fetchCallback.appInfo, false)
                // Old archives are removed last, after the new path is saved and announced.
                deleteOldArchives(frameworkCallback.result)
            }

            override fun onProgress(progress: Int, error: String) {}

        }
    }

    private fun getFrameworkManager(): FrameworkManager {
        return registry.frameworkManager
    }

    inner class FailureCallback(private val outer: AppletFetchCallback) : (String) -> Unit{
        override fun invoke(failureInfo: String) {
            // The failure text is passed as both the message and the detail.
            FinAppAidlRouter.notifyAppletInfoFailureById(
                outer.appIdRef.element,
                false,
                failureInfo,
                failureInfo
            )
        }
    }

    inner class AppletFetchCallback(
        val appIdRef: Ref.ObjectRef<String>,
        val appInfo: FinAppInfo,
        val requestedId: String,
        val traceId: String,
        val path: String,
        private val context: Context
    ) : FinCallback<FinApplet> {

        /**
         * A blank id from the server is replaced by the id held in appIdRef, so appIdRef and
         * appInfo.appId never become blank from this path. codeId falls back to the id first
         * requested.
         */
        override fun onSuccess(result: FinApplet) {
            if (result.id.isNullOrBlank()) {
                result.id = appIdRef.element
            }
            appIdRef.element = result.id
            appInfo.appId = appIdRef.element
            appInfo.codeId = result.codeId.orDefault(requestedId)
            appInfo.userId = result.developer
            appInfo.appAvatar = result.icon
            appInfo.appDescription = result.description
            appInfo.appTitle = result.name
            appInfo.appThumbnail = result.thumbnail
            appInfo.appVersion = result.version
            appInfo.appVersionDescription = result.versionDescription
            appInfo.sequence = result.sequence
            appInfo.grayVersion = result.inGrayRelease
            appInfo.groupId = result.groupId
            appInfo.groupName = result.groupName
            appInfo.info = result.info
            appInfo.frameworkVersion = result.frameworkVersion
            appInfo.createdBy = result.createdBy
            appInfo.createdTime = result.createdTime
            appInfo.md5 = result.fileMd5
            appInfo.packages = result.packages
            // The process pool is re-keyed from the requested id to the resolved id only when no
            // traceId was given.
            if (traceId.isBlank()) {
                FinAppProcessPool.changeAppId(requestedId, appIdRef.element)
            }
            bridgeNotifyInfoEx(appIdRef.element, appInfo, false, false)
            FinAppTrace.trace(traceId, "get_info_done")
            FinAppTrace.trace(traceId, "download")
            // The framework fetch is asynchronous; certificate setup below runs without waiting
            // for it.
            getLicenseConfigManager2().getFramework(
                result.id ?: "", result.appletType ?: "",
                result.groupId ?: "",
                FrameworkInfoCallback(this, result),
                FailureCallback(this)
            )

            // Certificates are applied when the applet needs them and cleared otherwise, so a
            // group that stops requiring certificates does not keep stale ones.
            if (result.isNeedCrt) {
                fetchDomainCrts(result.groupId)
            } else {
                bridgeClearDomainCrts(result.groupId)
            }

        }

        override fun onError(errCode: Int, error: String) {
            bridgeShowError(context, appIdRef.element, false, error)
            recordStartEvent(
                traceId, "", -1, path, false, "", "",
                storeConfig.apiServer, error
            )
        }

        override fun onProgress(progress: Int, error: String) {}
    }

    private fun bridgeShowError(context: Context, appId: String, force: Boolean, error: String) {
        FinAppRouter.showError(appId, force, error)
    }

    inner class StoreAppCallback(
        private val appId: String,
        private val applet: FinApplet?,
        private val callback: FinCallback<FinApplet>,
        private val serverMessage: Ref.ObjectRef<String>,
        private val errorText: Ref.ObjectRef<String>,
        private val traceId: String,
        private val code: Int?
    ) : Callback<ApiResponse<FinStoreApp>> {
        inner class StoreAppParseTask(
            private val response: Response<ApiResponse<FinStoreApp>>
        ) : AsyncTask<Any, Void, Any>() {
            override fun doInBackground(vararg params: Any): Any {
                // Runs on a pool thread and is only started for a 2xx response, so a null body
                // throws here rather than reaching onError. When data is null the server returned
                // nothing new and the applet passed in is reused; that applet must then be
                // non-null or this throws.
                val body = response.body()!!
                val modeApplet = if (body.data != null) {
                    body.data!!.toFinApplet(appId, storeConfig.apiServer, body.hashcode)
                } else
                    applet!!
                // The response hashcode is stamped on the applet whether it was built fresh or
                // reused, so the cached copy also carries the latest value.
                modeApplet.hashcode = body.hashcode
                return modeApplet
            }

            /**
             * Runs on the main thread, so the caller's onSuccess never sees a half-built applet
             * from the background step.
             */
            override fun onPostExecute(result: Any) {
                this@StoreAppCallback.callback.onSuccess(result as FinApplet)
            }
        }

        override fun onFailure(
            call: Call<ApiResponse<FinStoreApp>>,
            t: Throwable
        ) {
            // A timeout is reported with code 0 and any other transport failure with -1, so
            // callers can tell the two apart. A blank timeout message becomes "Socket timeout".
            if (t is SocketTimeoutException) {
                errorText.element = t.localizedMessage.ifBlank { "Socket timeout" }
                callback.onError(0, errorText.element)
            } else {
                errorText.element = t.localizedMessage ?: ""
                callback.onError(-1, errorText.element)
            }
            // The start event is only recorded when appId equals "release"; for any other value
            // the failure is passed to the callback only.
            if (appId == "release") {
                getEventRecorder().recordEvent(
                    traceId, "", Logger.valueOrDefault(-1, code), false, "", "",
                    storeConfig.apiServer, serverMessage.element,
                    errorText.element,
                    System.currentTimeMillis()
                )
            }
        }

        @SuppressLint("StaticFieldLeak")
        override fun onResponse(
            call: Call<ApiResponse<FinStoreApp>>,
            response: Response<ApiResponse<FinStoreApp>>
        ) {
            if (response.isSuccessful) {
                StoreAppParseTask(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                val errorCode = response.code()
                val errorBody = response.errorBody()?.string()
                val responseError = getResponseError(errorBody)
                // For 403 and 404 the caller gets the server's errcode field, and for other HTTP
                // errors its error text. If the body cannot be parsed, an empty string is passed.
                callback.onError(errorCode, (if (errorCode == 403 || errorCode == 404) {
                    responseError?.errcode
                } else {
                    responseError?.error
                }) ?: "")
                // serverMessage and errorText are only filled after callback.onError has run, so
                // the callback sees the values these refs held before this response.
                serverMessage.element = response.raw()?.request()?.url()?.toString()
                        ?: ""
                errorText.element = errorBody ?: ""
                if (appId == "release") {
                    getEventRecorder().recordEvent(
                        traceId, "", Logger.valueOrDefault(-1, code), false, "", "",
                        storeConfig.apiServer, serverMessage.element,
                        errorText.element,
                        System.currentTimeMillis()
                    )
                }
            }
        }
    }

    inner class AppletFetchCallback2(
        private val uuid: String,
        private val appletId: String,
        private val callback: FinCallback<FinApplet?>,
        private val cachedApplet: FinApplet?
    ) : Callback<ApiResponse<EncryptInfo>> {
        inner class EncryptedAppParseTask(
                private val response: Response<ApiResponse<EncryptInfo>>
        ) : AsyncTask<Any, Void, FinApplet?>() {
            /**
             * A decrypted payload is only accepted when its uuid matches this request. Otherwise
             * onError(500) is called from the pool thread and null is returned, so onPostExecute
             * then also calls onSuccess(null).
             */
            override fun doInBackground(vararg params: Any): FinApplet? {
                val body = response.body()!!
                val applet = if (body.data != null) {
                    body.data!!.decryptInfo(storeConfig.sdkSecret, FinStoreApp::class.java)
                        .let {
                            if (it.uuid == uuid) {
                                it.data!!.toFinApplet(appletId, storeConfig.apiServer, body.hashcode)
                            } else {
                                callback.onError(500, "数据解密失败")
                                null
                            }
                        }
                } else
                    cachedApplet
                // Safe-call because the decrypt branch may yield null and cachedApplet may be
                // null.
                applet?.hashcode = body.hashcode
                return applet
            }

            override fun onPostExecute(applet: FinApplet?) {
                callback.onSuccess(applet)
            }
        }

        /**
         * Transport failures are ignored here, so the callback gets neither onSuccess nor onError.
         */
        override fun onFailure(
                call: Call<ApiResponse<EncryptInfo>>,
                t: Throwable
        ) {
        }

        override fun onResponse(
                call: Call<ApiResponse<EncryptInfo>>,
                response: Response<ApiResponse<EncryptInfo>>
        ) {
            if (response.isSuccessful) {
                EncryptedAppParseTask(response).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            } else {
                callback.onError(response.code(), response.errorBody()?.string() ?: "")
            }
        }
    }
}
