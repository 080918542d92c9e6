/*
 * Serves the AIDL calls that applet processes make into this process. It keeps FinAppProcessPool
 * in step with process registration, updates and destruction, and forwards lifecycle and session
 * events to FinAppClient callbacks. It starts applets through finAppManager and hands event
 * records to eventRecorder. activeAppIds is shared state, locked on the set itself: register and
 * onAppResume may start the foreground service, and pause stops it once the set is empty. Methods
 * with an ApiCallback answer through it, using negative codes for failures, and several run their
 * handler work on the service's UI thread through AsyncRunner.
 */
package app.aidl.router

import android.graphics.Bitmap
import android.os.Binder
import android.os.RemoteException
import app.store.StoreRegistry
import app.async.AsyncRunner
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.anim.activityTransitionAnim as configuredTransitionAnim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.service.ForegroundService
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.google.gson.Gson
import org.json.JSONObject
import java.io.File

/**
 * service is the Context passed to every startApp call, supplies the application context for the
 * foreground service, and holds the registered callbacks.
 */
class AppletServiceBinder(val service: FinAppAIDLService) : FinAppAidlServer.Stub() {
    /**
     * Built on first use and shared by every method that parses JSON from the caller or serializes
     * a reply.
     */
    private val gSon: Gson by lazy {
        Gson()
    }

    /**
     * Ids of applets currently counted as in the foreground. It is filled by onAppResume and emptied by
     * pause, and it decides when the foreground service may stop.
     */
    private val activeAppIds = mutableSetOf<String>()

    /**
     * Only fires onStart; the process pool is not touched here.
     */
    override fun open(appId: String) {
        FinAppClient.appletLifecycleCallback.onStart(appId)
    }

    /**
     * Adds the process to the pool without firing onCreate, unlike register.
     */
    override fun syncApp(finAppProcess: FinAppProcess) {
        FinAppProcessPool.addFinAppProcess(finAppProcess)
    }

    /**
     * The process leaves the pool before onDestroy fires, so listeners can no longer look it up.
     * activeAppIds is not changed here; the next pause drops ids whose process is gone.
     */
    override fun onAppDestroy(finAppProcess: FinAppProcess) {
        FinAppProcessPool.removeFinAppProcess(finAppProcess)
        FinAppClient.appletLifecycleCallback.onDestroy(finAppProcess.appId)
    }

    /**
     * Returns null for a null or blank apiServer, or when the store loads nothing. Each
     * certificate is deep-copied so the stored entity keeps its encoded text, and only the copy
     * gets the decoded value. A null crt is decoded as "" with length 0.
     */
    override fun getDomainCrts(apiServer: String?): List<DomainCrt>? {
        if (apiServer.isNullOrBlank()) return null
        val finoLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        return StoreRegistry.getDomainCrtStore(apiServer).loadAll()?.map {
            val deepCopy = it.deepCopy()
            val crt = deepCopy.crt ?: ""
            val length = crt.length
            // decodeKeyBySMx is tried first, and decodeKey is used only when it yields null or
            // blank.
            var decodeKey = finoLicenseService.decodeKeyBySMx(crt, length)
            if (decodeKey.isNullOrBlank()) {
                decodeKey = finoLicenseService.decodeKey(crt, length)
            }
            deepCopy.crt = decodeKey
            deepCopy
        }
    }

    override fun update(finAppProcess: FinAppProcess) {
        FinAppProcessPool.updateFinAppProcess(finAppProcess)
    }

    /**
     * Adding an id already in the set changes nothing. The foreground service is started on every
     * resume while the config asks for it.
     */
    override fun onAppResume(appId: String) {
        synchronized(activeAppIds) { activeAppIds.add(appId) }
        FinAppProcessPool.setCurrentAppId(appId)
        FinAppClient.appletLifecycleCallback.onResume(appId)
        FinAppClient.finAppConfig?.foregroundServiceConfig?.let {
            if (it.runWithForegroundService) {
                ForegroundService.start(service.applicationContext)
            }
        }
    }

    override fun onAppletSessionInvalid(appId: String) {
        FinAppClient.appletSessionCallback?.onAppletSessionInvalid(appId)
    }

    override fun getUserInfo(): Map<String, String?>? {
        return FinAppClient.appletHandler.getUserInfo()
    }

    /**
     * Blank input is ignored. Only apiServer, appId, appType and cryptInfo are used from the
     * parsed info; sequence, start params and fromAppId go as null, and missing strings become "".
     * A parse or start exception is printed and swallowed, so the caller gets no error.
     */
    override fun restartApplet(appInfo: String?) {
        if (appInfo.isNullOrBlank()) return

        try {
            gSon.fromJson(appInfo, FinAppInfo::class.java).apply {
                FinAppClient.finAppManager?.startApp(
                    service,
                    finStoreConfig?.apiServer ?: "",
                    appId ?: "",
                    null,
                    appType ?: "",
                    null,
                    null,
                    cryptInfo
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The two locked blocks are separate, and onPause runs between them outside the lock, so a
     * resume on another binder thread can add an id before the emptiness check and keep the
     * service running. For example, with ids {A, B} and B's process no longer pooled, pause(A)
     * leaves the set empty and stops the service.
     */
    override fun pause(appId: String) {
        synchronized(activeAppIds) {
            activeAppIds.remove(appId)
            // 去掉进程已不存在的小程序
            activeAppIds.removeAll {
                FinAppProcessPool.getFinAppProcess(it) == null
            }
        }
        FinAppClient.appletLifecycleCallback.onPause(appId)

        synchronized(activeAppIds) {
            if (activeAppIds.isEmpty()) {
                FinAppClient.finAppConfig?.foregroundServiceConfig?.let {
                    if (it.runWithForegroundService) {
                        ForegroundService.stop(service.applicationContext)
                    }
                }
            }
        }
    }

    /**
     * toMap hands the caller its own copy rather than the manager's map.
     */
    override fun getInnerRegisteredNativeViews(): Map<String, String> {
        return FinAppClient.nativeViewManager.getInnerRegisterViews().toMap()
    }

    override fun onAppStop(appId: String) {
        FinAppClient.appletLifecycleCallback.onStop(appId)
    }

    override fun onNavigationBarCloseButtonClicked(appletId: String) {
        // The handler call runs on the service's main thread rather than directly on the
        // binder thread.
        AsyncRunner.runOnUiThread(service) {
            FinAppClient.appletHandler.onNavigationBarCloseButtonClicked(appletId)
        }
    }

    /**
     * The back transition is the reverse of the configured one. The four key names are what the
     * reply map always holds.
     */
    override fun getActivityTransitionAnim(): Map<String, Int> {
        val toFront = configuredTransitionAnim
        val toBack = configuredTransitionAnim.reverse()

        return mapOf(
            "toFrontEnterAnim" to toFront.enterAnim,
            "toFrontExitAnim" to toFront.exitAnim,
            "toBackEnterAnim" to toBack.enterAnim,
            "toBackExitAnim" to toBack.exitAnim
        )
    }

    /**
     * The process is pooled before onCreate fires, so listeners can already look it up. The
     * foreground service is started here as well as in onAppResume, and a later pause is what stops it.
     */
    override fun register(finAppProcess: FinAppProcess) {
        FinAppProcessPool.addFinAppProcess(finAppProcess)
        FinAppClient.appletLifecycleCallback.onCreate(finAppProcess.appId)
        FinAppClient.finAppConfig?.foregroundServiceConfig?.let {
            if (it.runWithForegroundService) {
                ForegroundService.start(service.applicationContext)
            }
        }
    }

    /**
     * Routing uses toAppId and jsonData only.
     */
    override fun navigateBackApp(appId: String, jsonData: String?, toAppId: String) {
        FinAppAidlRouter.notifyNavigateBackById(toAppId, jsonData)
    }

    /**
     * Blank input is ignored. Unlike restartApplet, this passes the parsed sequence, startParams
     * and fromAppId through to startApp. Exceptions are printed and swallowed.
     */
    override fun remove(appInfo: String?) {
        if (appInfo.isNullOrBlank()) return

        try {
            gSon.fromJson(appInfo, FinAppInfo::class.java).apply {
                FinAppClient.finAppManager?.startApp(
                    service,
                    finStoreConfig?.apiServer ?: "",
                    appId ?: "",
                    sequence,
                    appType ?: "",
                    startParams,
                    fromAppId,
                    cryptInfo
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun registerCallback(callback: FinAppCallback) {
        service.registerCallback(callback)
    }

    /**
     * 记录小程序的使用次数和最近使用时间
     */
    override fun recordAppletUsage(appletId: String?) {
        // A null appletId throws here through the non-null assertion. An id with no stored applet
        // does nothing. The count and time are saved before usedAppletStore records the usage.
        StoreRegistry.appletStore.load(appletId!!)?.run {
            numberUsed = numberUsed.inc()
            timeLastUsed = System.currentTimeMillis()
            StoreRegistry.appletStore.save(this)
            StoreRegistry.usedAppletStore.recordUsage(this)
        }
    }

    /**
     * Gson returns null for a null startParams string, so the applet starts without start params.
     * Malformed JSON throws out of this call, since nothing catches it.
     */
    override fun navigateToApp(appId: String, startParams: String?, fromAppId: String) {
        FinAppClient.finAppManager?.startApp(
            service,
            appId,
            null,
            gSon.fromJson(startParams, FinAppInfo.StartParams::class.java),
            fromAppId
        )
    }

    /**
     * 在指定的apiServer上启动小程序，startParams以json字符串传入
     */
    override fun navigateToAppWithApiServer(apiServer: String, appId: String, jsonData: String?, fromAppId: String) {
        // Same parsing as navigateToApp, but the applet is started on the given apiServer.
        FinAppClient.finAppManager?.startApp(
            service,
            apiServer,
            appId,
            null,
            gSon.fromJson(jsonData, FinAppInfo.StartParams::class.java),
            fromAppId
        )
    }

    override fun getSessionId(): String? {
        return FinAppClient.sessionId
    }

    override fun navigateToAppEncrypted(appId: String, info: String) {
        // The encrypted info string is passed on unread, inside the request object.
        val startAppletDecryptRequest = StartAppletDecryptRequest(info)
        FinAppClient.finAppManager?.startApplet(service, startAppletDecryptRequest, true, appId)
    }

    override fun recordAppletStartFailEvent(
        appletId: String,
        appName: String?,
        pid: Int,
        flag: Boolean,
        level: String?,
        module: String?,
        checkpoint: String?,
        reason: String?,
        time: Long
    ) {
        // Each nullable string is sent to the recorder as "" when null, as in the other record
        // methods below.
        eventRecorder.recordStartFail(appletId, appName ?: "", pid, flag, level ?: "", module ?: "", checkpoint ?: "", reason ?: "", time)
    }

    override fun getRegisteredNativeViews(): Map<String, String> {
        // Each registered view type is sent as its name only, keyed as registered.
        return FinAppClient.nativeViewManager.getRegisterViews().mapValues {
            it.value.name
        }.toMap()
    }

    override fun unregisterCallback(callback: FinAppCallback) {
        service.unregisterCallback(callback)
    }

    override fun traceEvent(key: String?, action: String?, time: Long) {
        FinAppTrace.trace(key, action, time)
    }

    /**
     * 分享小程序消息
     *
     * @param appInfo 以json传输的小程序信息
     */
    @Throws(RemoteException::class)
    override fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: ApiCallback) {
        // Handler failure maps to code -1 with no message. Exceptions thrown by the remote
        // callback are printed on failure and success, but onCancel has no guard, so an exception
        // there reaches the handler.
        FinAppClient.appletHandler.shareAppMessage(appInfo, bitmap, object : IAppletHandler.IAppletCallback {
            override fun onFailure() {
                try {
                    callback.onFailure(-1, null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onSuccess(params: JSONObject?) {
                try {
                    callback.onSuccess(params?.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onCancel() {
                callback.onCancel()
            }
        })
    }

    override fun recordPageHideEvent(
        appletId: String,
        appName: String?,
        pid: Int,
        flag: Boolean,
        level: String?,
        module: String?,
        checkpoint: String?,
        pageId: String,
        pagePath: String,
        time: Long
    ) {
        eventRecorder.recordPageHide(appletId, appName ?: "", pid, flag, level ?: "", module ?: "", checkpoint ?: "", pageId, pagePath, time)
    }

    override fun recordAppletStartEvent(
        appletId: String,
        appName: String?,
        pid: Int,
        flag: Boolean,
        level: String?,
        module: String?,
        checkpoint: String?,
        time: Long,
        requestId: String?,
        elapse: Long,
        from: String?,
        to: String?
    ) {
        eventRecorder.recordStart(appletId, appName ?: "", pid, flag, level ?: "", module ?: "", checkpoint ?: "", time, requestId ?: "", elapse, from ?: "", to ?: "")
    }

    override fun reportResult(
        appletId: String,
        appName: String?,
        pid: Int,
        flag: Boolean,
        level: String?,
        module: String?,
        checkpoint: String?,
        desc: String,
        time: Long
    ) {
        // pid, flag and time are not passed to the recorder.
        eventRecorder.recordStartDesc(appletId, appName ?: "", level ?: "", module ?: "", checkpoint ?: "", desc)
    }

    override fun recordAppletCloseEvent(
        appletId: String,
        appName: String?,
        pid: Int,
        flag: Boolean,
        level: String?,
        module: String?,
        checkpoint: String?,
        time: Long,
        elapse: Long,
        size: Long,
        errMsg: String?
    ) {
        eventRecorder.recordClose(appletId, appName ?: "", pid, flag, level ?: "", module ?: "", checkpoint ?: "", time, elapse, size, errMsg ?: "")
    }

    override fun recordApmMonitorEvent(
        appletId: String,
        appName: String?,
        pid: Int,
        flag: Boolean,
        level: String?,
        module: String?,
        checkpoint: String?,
        eventType: String,
        eventName: String,
        time: Long,
        requestId: String?
    ) {
        // pid, flag and time are not passed to the recorder.
        eventRecorder.recordCustomEvent(appletId, appName ?: "", level ?: "", module ?: "", checkpoint ?: "", eventType, eventName, requestId ?: "")
    }

    override fun recordPageShowEvent(
        appletId: String,
        appName: String?,
        pid: Int,
        flag: Boolean,
        level: String?,
        module: String?,
        checkpoint: String?,
        pageId: String,
        pagePath: String,
        time: Long
    ) {
        eventRecorder.recordPageShow(appletId, appName ?: "", pid, flag, level ?: "", module ?: "", checkpoint ?: "", pageId, pagePath, time)
    }

    /**
     * Failure codes: -1 blank appInfo, -2 blank packageInfo, -3 no finAppManager, -4 or -5 when
     * parsing yields null, -6 download error, -7 an exception. For example, appInfo "" gives
     * onFailure(-1, "AppInfo is "). Success replies with null, not the file.
     */
    override fun downloadSubpackage(appInfo: String?, packageInfo: String?, callback: ApiCallback) {
        if (appInfo.isNullOrBlank()) {
            callback.onFailure(-1, "AppInfo is $appInfo")
            return
        }

        if (packageInfo.isNullOrBlank()) {
            callback.onFailure(-2, "PackageInfo is $packageInfo")
            return
        }

        val finAppManager = FinAppClient.finAppManager
        finAppManager?.let { manager ->
            try {
                gSon.fromJson(appInfo, FinAppInfo::class.java)?.let { finAppInfo ->
                    gSon.fromJson(packageInfo, Package::class.java)?.let {
                        // The manager's error code is replaced by -6 and only its message is
                        // forwarded. Progress reports are dropped.
                        manager.downloadSubpackage(finAppInfo, it, object : FinCallback<File> {
                            override fun onSuccess(result: File) {
                                callback.onSuccess(null)
                            }

                            override fun onError(errCode: Int, message: String?) {
                                callback.onFailure(-6, message)
                            }

                            override fun onProgress(progress: Int, message: String?) {}
                        })
                    } ?: callback.onFailure(-5, "Json parse failed, packageInfo is $packageInfo")
                } ?: callback.onFailure(-4, "Json parse failed, finAppInfo is $appInfo")
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onFailure(-7, e.localizedMessage)
            }
        } ?: callback.onFailure(-3, "FinAppManager is $finAppManager")
    }

    override fun getRegisteredMoreMenuItems(appletId: String, callback: ApiCallback) {
        // The reply is the Gson JSON of the handler's items, sent through onSuccess before this
        // call returns.
        callback.onSuccess(gSon.toJson(FinAppClient.appletHandler.getRegisteredMoreMenuItems(appletId)))
    }

    override fun onRegisteredMoreMenuItemClicked(
        appletId: String,
        path: String,
        menuItemId: String,
        appInfo: String?,
        bitmap: Bitmap?,
        callback: ApiCallback
    ) {
        // Posted to the UI thread like the close-button call. The callback mapping matches
        // shareAppMessage: failure becomes -1, and onCancel is unguarded.
        AsyncRunner.runOnUiThread(service) {
            FinAppClient.appletHandler.onRegisteredMoreMenuItemClicked(
                appletId, path, menuItemId, appInfo, bitmap, object : IAppletHandler.IAppletCallback {
                    override fun onFailure() {
                        try {
                            callback.onFailure(-1, null)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onSuccess(params: JSONObject?) {
                        try {
                            callback.onSuccess(params?.toString())
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    override fun onCancel() {
                        callback.onCancel()
                    }
                })
        }
    }

    override fun callInMainProcess(name: String, params: String?, callback: ApiCallback) {
        // When no process-call handler is set, the callback is never invoked, so the caller waits
        // with no reply. The applet is the one whose process makes the call.
        val pid = Binder.getCallingPid()
        // The calling pid is read before posting, because Binder.getCallingPid only reflects the
        // caller while the binder call is running on this thread.
        AsyncRunner.runOnUiThread(service) {
            // When no pooled process has this pid, the handler receives "" as the applet id.
            val appId = FinAppProcessPool.getFinAppProcesses().find { it.processId == pid }?.appId ?: ""
            FinAppClient.appletProcessCallHandler?.onAppletProcessCall(appId, name, params, object : FinCallback<String> {
                override fun onSuccess(result: String?) {
                    callback.onSuccess(result)
                }

                override fun onError(errCode: Int, message: String?) {
                    // The handler's own error code is forwarded as is, unlike downloadSubpackage.
                    callback.onFailure(errCode, message)
                }

                override fun onProgress(progress: Int, message: String?) {
                }
            })
        }
    }
}
