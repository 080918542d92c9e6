/*
 * Serves applet-process API calls by forwarding them to the home activity held in
 * FinAppProcessClient.appletProcessActivity, so each call depends on that activity being present.
 * Calls to the main process go through the activity's callInMainProcess, with a
 * MainProcessCallback that maps the AIDL outcome onto the caller's FinCallback. WebView queries
 * give the activity a ValueCallback that parses a JSON string and passes one field on. Custom
 * events go out as a broadcast.
 */
package applet.api.impl

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import app.aidl.router.ApiCallback
import com.google.gson.JsonObject

/**
 * Applet所在进程相关API，包括与主进程交互的通道
 */
class AppletProcessApiManager : IAppletProcessApiManager {

    fun getHomeActivity(): FinAppHomeActivity? {
        // The cast yields null when no activity is set, but throws ClassCastException if the
        // stored activity is some other type.
        return FinAppProcessClient.appletProcessActivity as FinAppHomeActivity?
    }

    /**
     * Applet进程调用主进程调用通道
     * @param name 事件名
     * @param params 参数
     * @param callback 回调函数
     */
    override fun callInMainProcess(name: String, params: String?, callback: FinCallback<String?>?) {
        // Without a home activity the call is dropped and callback is never invoked, unlike the
        // WebView queries, which report an error.
        getHomeActivity()?.callInMainProcess(name, params, MainProcessCallback(callback))
    }

    /**
     * 获取applet信息
     */
    override fun getAppletInfo(): FinAppInfo? {
        return getHomeActivity()?.mFinAppInfo
    }

    /**
     * 获取Applet的appId
     */
    override fun getCurrentAppletId(): String? {
        return getHomeActivity()?.appId
    }

    /**
     * 获取当前WebView的url
     */
    override fun getCurrentWebViewURL(callback: FinCallback<String?>) {
        // With no home activity the caller gets error code 0 with the message "no applet" instead
        // of a value.
        getHomeActivity()?.getCurrentWebViewURL(UrlValueCallback(callback)) ?: callback.onError(0, "no applet")
    }

    /**
     * 获取当前WebView的userAgent
     */
    override fun getCurrentWebViewUserAgent(callback: FinCallback<String?>) {
        getHomeActivity()?.getCurrentWebViewURL(UserAgentValueCallback(callback)) ?: callback.onError(0, "no applet")
    }

    /**
     * 触发一个AppService自定义事件
     *
     * @param params 事件参数
     */
    override fun sendCustomEvent(params: String) {
        // The broadcast carries the event name onCustomEvent and the raw params string, and is not
        // sent at all when there is no home activity.
        val intent = Intent("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
        intent.putExtra("event", "onCustomEvent")
        intent.putExtra("params", params)
        // Passing a permission to sendBroadcast limits delivery to receivers that hold the
        // permission returned by broadcastPermission().
        getHomeActivity()?.let { it.sendBroadcast(intent, it.broadcastPermission()) }
    }

    /**
     * 设置主进程调用回调
     *
     * @param mainProcessCallHandler 主进程调用回调
     */
    override fun setMainProcessCallHandler(mainProcessCallHandler: IAppletProcessApiManager.MainProcessCallHandler) {
        // Stored on the shared FinAppProcessClient, so a later call replaces any earlier handler,
        // whichever manager instance sets it.
        FinAppProcessClient.mainProcessCallHandler = mainProcessCallHandler
    }

    /**
     * Cancel becomes error -1 "cancel", and any failure becomes error 0 "failure", with the
     * original code and message dropped. Success passes the result through, and a null callback
     * makes all three no-ops.
     */
    class MainProcessCallback(private val callback: FinCallback<String?>?) : ApiCallback.AidlCallbackStub() {
        override fun onCancel() {
            callback?.onError(-1, "cancel")
        }

        override fun onFailure(errCode: Int, errMsg: String?) {
            callback?.onError(0, "failure")
        }

        override fun onSuccess(result: String?) {
            callback?.onSuccess(result)
        }
    }

    /**
     * Expects the value to be a JSON object string, because a non-String value throws
     * ClassCastException at the cast.
     */
    class UrlValueCallback<T>(private val callback: FinCallback<String?>) : ValueCallback<T> {
        override fun onReceiveValue(p0: T) {
            // For example {"url":"a"} yields "a", while {"url":{}} or {} yields null.
            val result = gSon.fromJson(p0 as String, JsonObject::class.java)
            // Passes null when "url" is missing or is not a primitive.
            callback.onSuccess(
                    result.get("url")?.takeIf { it.isJsonPrimitive }?.asString
            )
        }
    }

    /**
     * Parses the same way as UrlValueCallback but reads the userAgent field, so {"userAgent":5}
     * yields "5", since asString turns a numeric primitive into text.
     */
    class UserAgentValueCallback<T>(private val callback: FinCallback<String?>) : ValueCallback<T> {
        override fun onReceiveValue(p0: T) {
            val result = gSon.fromJson(p0 as String, JsonObject::class.java)
            callback.onSuccess(
                    result.get("userAgent")?.takeIf { it.isJsonPrimitive }?.asString
            )
        }
    }
}
