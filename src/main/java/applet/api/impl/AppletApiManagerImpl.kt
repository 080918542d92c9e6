/*
 * Implements the SDK's applet API facade by passing work to one of two places: launching, paths,
 * search, metadata and used-applet records go to FinAppClient.finAppManager, while anything that
 * must run inside a live applet process goes through FinAppAidlRouter and FinAppProcessPool.
 * Process-targeted calls share one pattern: checkProcessAndRunForSdkApi finds the appId's process
 * and runs the first lambda with it, or runs the second lambda when none matches. Replies arrive
 * on AIDL callback stubs, which turn failure and cancel into FinCallback error codes. Handlers and
 * callbacks set here are stored on FinAppClient, so they are shared process-wide state rather than
 * instance state.
 */
package applet.api.impl

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import app.aidl.router.ApiCallback
import app.aidl.router.BitmapProvider
import app.aidl.router.FinAppAidlRouter
import app.aidl.router.FinAppProcessPool
import app.api.CookieHelper
import com.syvonix.lib.applet.anim.Anim
import com.syvonix.lib.applet.anim.activityTransitionAnim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppInfo.StartParams
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletApiManager.AppletProcessCallHandler
import com.syvonix.lib.applet.sdk.api.IAppletApiManager.AppletSessionCallback
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.google.gson.JsonObject

/**
 * Apart from the lazily built cookie helper this class holds no state of its own, so any number of
 * instances behave the same except that each creates its own CookieHelper.
 */
internal class AppletApiManagerImpl : IAppletApiManager {

    override fun startApplet(context: Context, apiServer: String, appId: String, sequence: Int?, params: StartParams?) {
        // Every finAppManager call uses a safe call, so while the manager is null a launch is
        // silently skipped rather than failing.
        FinAppClient.finAppManager?.startApp(context, apiServer, appId, sequence, params)
    }

    override fun startApplet(context: Context, appId: String, sequence: Int?, params: StartParams?) {
        FinAppClient.finAppManager?.startApp(context, appId, sequence, params)
    }

    override fun startApplet(context: Context, appId: String, startParams: Map<String, String>) {
        // Only the extra argument is named; sequence and start params fall back to whatever
        // defaults startApp declares.
        FinAppClient.finAppManager?.startApp(context, appId, extra = startParams)
    }

    override fun startAppletInAssets(context: Context, appInfo: FinAppInfo) {
        // Only a host whose package name equals this literal reaches the manager; every other
        // caller gets UnsupportedOperationException instead of a silent no-op.
        if (context.packageName == "com.syvonix.finosprite") {
            FinAppClient.finAppManager?.startAppletInAssets(context, appInfo)
        } else {
            throw UnsupportedOperationException("The current application is not allowed to call startAppletInAssets")
        }
    }

    override fun startApplet(context: Context, startAppletDecryptRequest: StartAppletDecryptRequest) {
        FinAppClient.finAppManager?.startApplet(context, startAppletDecryptRequest)
    }

    override fun startApplet(context: Context, appId: String) {
        FinAppClient.finAppManager?.startApp(context, appId)
    }

    override fun setCookie(context: Context, appId: String, url: String, cookie: String) {
        // Without a running applet process the cookie is written here, otherwise the applet's process is told by broadcast.
        if (getFinAppProcessId(appId) == null) {
            // The process-id check doubles as the "is the applet running" test; here no process is
            // registered, so the lazily created helper writes the cookie directly.
            cookieManager.setCookie(url, cookie)
        } else {
            // The action name ends in the appId, so only the process subscribed for that applet
            // receives the change; the broadcast is limited to receivers holding
            // context.broadcastPermission().
            val intent = Intent("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.".plus(appId))
            // The appId is sent again as an extra even though the action already ends with it, so
            // a receiver can read it without parsing the action.
            intent.putExtra("appId", appId)
            intent.putExtra("url", url)
            intent.putExtra("cookie", cookie)
            // The broadcast is fire-and-forget: the method returns at once and learns nothing
            // about whether the applet process applied the cookie.
            context.sendBroadcast(intent, context.broadcastPermission())
        }
    }

    override fun removeCookie(context: Context, appId: String, url: String) {
        // Follows setCookie's running-process test, but the local path clears every cookie for the
        // url's domain rather than removing one named cookie.
        if (getFinAppProcessId(appId) == null) {
            cookieManager.clearDomainCookies(url)
        } else {
            val intent = Intent("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.".plus(appId))
            intent.putExtra("appId", appId)
            intent.putExtra("url", url)
            context.sendBroadcast(intent, context.broadcastPermission())
        }
    }

    override fun sendCustomEvent(context: Context, params: String) {
        // Unlike the appId overload, the action carries no appId, so every receiver registered for
        // it and holding the permission gets the same custom event.
        val eventIntent = Intent("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
        eventIntent.putExtra("event", "onCustomEvent")
        eventIntent.putExtra("params", params)
        context.sendBroadcast(eventIntent, context.broadcastPermission())
    }

    override fun sendCustomEvent(appId: String, params: String) {
        // Reaches a single applet process over AIDL; success, failure and cancel are only logged,
        // so the caller never learns the outcome.
        FinAppAidlRouter.checkProcessAndRunForSdkApi(appId, { process ->
            FinAppAidlRouter.serviceSubscribeCallbackHandler(
                process,
                "onCustomEvent",
                params,
                0,
                object : ApiCallback.AidlCallbackStub() {
                    override fun onSuccess(result: String?) {
                        FinAppTrace.d("sendCustomEvent:success : ${process.appId}")
                    }

                    override fun onFailure(code: Int, message: String?) {
                        FinAppTrace.d("sendCustomEvent:fail : ${process.appId}")
                    }

                    override fun onCancel() {
                        FinAppTrace.d("sendCustomEvent:cancel : ${process.appId}")
                    }
                }
            )
        }, {
            FinAppTrace.d("sendCustomEvent, no applet process matched! $appId")
        })
    }

    override fun callInAppletProcess(
        appId: String,
        name: String,
        params: String?,
        callback: FinCallback<String>?
    ) {
        // callback is optional; when it is null the call still runs and results are only logged.
        FinAppAidlRouter.checkProcessAndRunForSdkApi(appId, { process ->
            FinAppAidlRouter.callInAppletProcess(process, name, params, object : ApiCallback.AidlCallbackStub() {
                override fun onSuccess(result: String?) {
                    FinAppTrace.d("callInAppletProcess:success : ${process.appId}")
                    callback?.onSuccess(result)
                }

                override fun onFailure(code: Int, message: String?) {
                    FinAppTrace.d("callInAppletProcess:fail : ${process.appId}")
                    // The remote code and message are dropped; any failure becomes code 0
                    // "failure", the same code used when no process matches.
                    callback?.onError(0, "failure")
                }

                override fun onCancel() {
                    FinAppTrace.d("callInAppletProcess:cancel : ${process.appId}")
                    callback?.onError(-1, "cancel")
                }
            })
        }, {
            FinAppTrace.d("callInAppletProcess, no applet process matched! $appId")
            callback?.onError(0, "no applet process")
        })
    }

    override fun callJS(
        appId: String,
        funcName: String?,
        funcParams: String?,
        webViewId: Int,
        callback: FinCallback<String>
    ) {
        // callback is required here, and the error codes differ from callInAppletProcess: failure
        // -1, cancel -2, no process 0.
        FinAppAidlRouter.checkProcessAndRunForSdkApi(appId, { process ->
            FinAppAidlRouter.webSubscribeCallbackHandler(
                process,
                funcName,
                funcParams,
                webViewId,
                object : ApiCallback.AidlCallbackStub() {
                    override fun onSuccess(result: String?) {
                        // A null result from the applet is passed on as an empty string, so
                        // onSuccess never receives null from this path.
                        callback.onSuccess(result ?: "")
                    }

                    override fun onFailure(code: Int, message: String?) {
                        callback.onError(-1, "Call js function failed!")
                    }

                    override fun onCancel() {
                        callback.onError(-2, "canceled")
                    }
                }
            )
        }, {
            FinAppTrace.d("callJS, no applet process matched! $appId")
            callback.onError(0, "no applet process")
        })
    }

    override fun captureAppletPicture(appId: String, callback: FinCallback<Bitmap>) {
        // The bitmap comes back through a provider callback rather than a string result; a null
        // bitmap is reported as error -1.
        FinAppAidlRouter.checkProcessAndRunForSdkApi(appId, { process ->
            FinAppAidlRouter.capturePicture(process, object : BitmapProvider.BitmapCallback() {
                override fun onBitmap(bitmap: Bitmap?) {
                    if (bitmap == null) {
                        callback.onError(-1, "Capture bitmap failed")
                    } else {
                        callback.onSuccess(bitmap)
                    }
                }
            })
        }, {
            FinAppTrace.d("callJS, no applet process matched! $appId")
            callback.onError(0, "no applet process")
        })
    }

    override fun setAppletHandler(
        appletHandler: IAppletHandler
    ) {
        // Each setter replaces the previous value in FinAppClient; setting again does not add a
        // second handler.
        FinAppClient.appletHandler = appletHandler
    }

    override fun getCurrentAppletId(): String? {
        // Null when the pool has no current applet; the two web-view methods below depend on this
        // to pick their target.
        return FinAppProcessPool.getCurrentAppId()
    }

    override fun getAppletUserDataPath(context: Context, appId: String): String? {
        return FinAppClient.finAppManager?.getAppletUserDataPath(context, appId)
    }

    override fun getAppletTempPath(context: Context, appId: String): String? {
        // Blank ids such as "" or "  " return null without reaching the manager;
        // getAppletUserDataPath above has no such check.
        if (appId.isBlank()) {
            return null
        }
        return FinAppClient.finAppManager?.getAppletTempPath(context, appId)
    }

    override fun getAppletSourcePath(context: Context, appId: String): String? {
        if (appId.isBlank()) {
            return null
        }
        return FinAppClient.finAppManager?.getAppletSourcePath(context, appId)
    }

    override fun setAppletProcessCallHandler(
        appletProcessCallHandler: AppletProcessCallHandler
    ) {
        FinAppClient.appletProcessCallHandler = appletProcessCallHandler
    }

    override fun setAppletSessionCallback(
        appletSessionCallback: AppletSessionCallback
    ) {
        FinAppClient.appletSessionCallback = appletSessionCallback
    }

    /**
     * Null when the pool holds no process for appId; the cookie methods use that null to choose
     * between a local write and a broadcast.
     */
    override fun getFinAppProcessId(appId: String): Int? {
        return FinAppProcessPool.getFinAppProcess(appId)?.processId
    }

    override fun clearApplets() {
        // Releases every process first, then clears the manager's applets; removeAllUsedApplets
        // runs the same two calls in the same order.
        FinAppAidlRouter.releaseAllProcesses()
        FinAppClient.finAppManager?.clearApplets()
    }

    override fun setAppletLifecycleCallback(appletLifecycleCallback: IAppletLifecycleCallback) {
        FinAppClient.appletLifecycleCallback = appletLifecycleCallback
    }

    override fun getCurrentWebViewURL(callback: FinCallback<String>) {
        val appId = FinAppProcessPool.getCurrentAppId()
        if (appId == null) {
            callback.onError(0, "no applet running : $appId")
            return
        }

        // appId is known non-null here, yet the process can still be missing, in which case the
        // second lambda reports error 0.
        FinAppAidlRouter.checkProcessAndRunForSdkApi(appId, { process ->
            // The applet process answers with a JSON object describing its current web view.
            FinAppAidlRouter.getCurrentWebViewUrl(process, object : ApiCallback.AidlCallbackStub() {
                override fun onSuccess(result: String?) {
                    FinAppTrace.d("getCurrentWebViewURL:success : ${process.appId}")
                    // Only a primitive "url" member is returned as a string; for example
                    // {"url":"a"} yields "a", while a missing member or {"url":{}} yields a null
                    // success value.
                    callback.onSuccess(gSon.fromJson(result, JsonObject::class.java).get("url")?.takeIf { it.isJsonPrimitive }?.asString)
                }

                override fun onFailure(code: Int, message: String?) {
                    FinAppTrace.d("getCurrentWebViewURL:fail : ${process.appId}")
                    callback.onError(0, "failed")
                }

                override fun onCancel() {
                    FinAppTrace.d("getCurrentWebViewURL:cancel : ${process.appId}")
                    callback.onError(-1, "canceled")
                }
            })
        }, {
            FinAppTrace.d("getCurrentWebViewURL, no applet process matched! $appId")
            callback.onError(0, "no applet process")
        })
    }

    override fun getCurrentWebViewUserAgent(callback: FinCallback<String>) {
        // The elvis run block reports the error and returns from the whole method, so appId is
        // non-null below.
        val appId = FinAppProcessPool.getCurrentAppId() ?: run {
            callback.onError(0, "no applet running")
            return
        }

        FinAppAidlRouter.checkProcessAndRunForSdkApi(appId, { process ->
            FinAppAidlRouter.getCurrentWebViewUrl(process, object : ApiCallback.AidlCallbackStub() {
                override fun onSuccess(result: String?) {
                    FinAppTrace.d("getCurrentWebViewUserAgent:success : ${process.appId}")
                    // As with the URL, a missing or non-primitive "userAgent" member reaches
                    // onSuccess as null rather than as an error.
                    callback.onSuccess(gSon.fromJson(result, JsonObject::class.java).get("userAgent")?.takeIf { it.isJsonPrimitive }?.asString)
                }

                override fun onFailure(code: Int, message: String?) {
                    FinAppTrace.d("getCurrentWebViewUserAgent:fail : ${process.appId}")
                    callback.onError(0, "failed")
                }

                override fun onCancel() {
                    FinAppTrace.d("getCurrentWebViewUserAgent:cancel : ${process.appId}")
                    callback.onError(-1, "canceled")
                }
            })
        }, {
            FinAppTrace.d("getCurrentWebViewUserAgent, no applet process matched! $appId")
            callback.onError(0, "no applet process")
        })
    }

    override fun finishRunningApplet(appId: String) {
        // Releases the applet's process through the router, whereas closeApplet below sends a
        // close request to a process that keeps existing in the pool.
        FinAppAidlRouter.releaseProcess(appId)
    }

    override fun finishAllRunningApplets() {
        FinAppAidlRouter.releaseAllProcesses()
    }

    override fun closeApplet(appId: String) {
        // When no process is registered for appId nothing happens and nothing is reported.
        FinAppProcessPool.getFinAppProcess(appId)?.let {
            FinAppAidlRouter.routeCloseApplet(it)
        }
    }

    override fun closeApplets() {
        // Sends a close request to every process the pool currently lists, one call each.
        FinAppProcessPool.getFinAppProcesses().forEach {
            FinAppAidlRouter.routeCloseApplet(it)
        }
    }

    override fun searchApplet(
        searchAppletRequest: SearchAppletRequest,
        callback: FinCallback<SearchAppletResponse>
    ) {
        // The manager answers through callback; while finAppManager is null the callback is never
        // called.
        FinAppClient.finAppManager?.searchApplets(searchAppletRequest, callback)
    }

    override fun getAppletInfo(appId: String): FinAppInfo? {
        return FinAppClient.finAppManager?.getAppInfo(appId)
    }

    /**
     * Built on first use, which only happens on the cookie paths that find no running process.
     */
    private val cookieManager: CookieHelper by lazy { CookieHelper() }

    override fun getUsedApplet(appId: String): FinApplet? {
        return FinAppClient.finAppManager?.getUsedApplet(appId)
    }

    override fun getUsedApplets(): List<FinApplet> {
        // A null manager yields an empty list, so callers never need a null check.
        return FinAppClient.finAppManager?.getUsedApplets() ?: emptyList()
    }

    override fun isUsedApplet(appId: String): Boolean {
        // Comparing with true turns a null result from a missing manager into false.
        return FinAppClient.finAppManager?.isUsedApplet(appId) == true
    }

    override fun removeUsedApplet(appId: String) {
        FinAppClient.finAppManager?.removeUsedApplet(appId)
    }

    override fun removeAllUsedApplets() {
        // Despite its name this also releases every running process and clears the manager's
        // applets, exactly like clearApplets.
        FinAppAidlRouter.releaseAllProcesses()
        FinAppClient.finAppManager?.clearApplets()
    }

    override fun setActivityTransitionAnim(anim: Anim) {
        // Writes a top-level property shared by all callers, not a field of this instance.
        activityTransitionAnim = anim
    }

    override fun parseAppletInfoFromWXQrCode(
        qrCode: String,
        apiServer: String,
        callback: FinSimpleCallback<ParsedAppletInfo>
    ) {
        // A pass-through to the manager; as with search, the callback is never invoked while
        // finAppManager is null.
        FinAppClient.finAppManager?.parseAppletInfoFromWXQrCode(qrCode, apiServer, callback)
    }
}
