package app.api

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.webview.FinAppletWebView

/**
 * WebView JS 桥接  param : [webView] FinAppletWebView
 * */
internal class WebViewBridge(private val webView: FinAppletWebView) : IBridge {

    /**
     * 回调
     * @param callbackId 回调id
     * @param result 回调结果
     */
    override fun callback(callbackId: String?, result: String?) {
        // The native-side callback, invoke and publish only write a trace line and act on nothing.
        FinAppTrace.d(sFinAppletWebViewTag, String.format(sFormatCallback, callbackId, result))
    }

    /**
     * 调用
     * @param event 事件
     * @param params 参数
     * @param callbackId 回调id
     */
    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(sFinAppletWebViewTag, String.format(sFormatInvoke, event, params, callbackId))
    }

    /**
     * The synchronous invoke always returns null; only the asynchronous paths do any work.
     */
    override fun invoke(event: String?, params: String?): String? {
        return null
    }

    /**
     * 发布
     * @param event 事件
     * @param params 参数
     * @param viewIds 视图id
     */
    override fun publish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(sFinAppletWebViewTag, String.format(sFormatPublish, event, params, viewIds))
    }

    /**
     * 网页回调
     * @param callbackId 回调id
     * @param result 回调结果
     */
    override fun webCallback(callbackId: String?, result: String?) {
        // Builds a javascript: URL that hands the callback id and result to the page's
        // FinChatJSBridge handler.
        val info = String.format(sEvaluateJavaScriptFormat, callbackId, result)
        webView.webView.loadJavaScript(info)
    }

    /**
     * 网页调用
     * @param event 事件
     * @param params 参数
     * @param callbackId 回调id
     */
    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        val info = String.format(sInvokeFormat, event, params, callbackId)
        FinAppTrace.d(sFinAppletWebViewTag, info)

        //  initPage 事件直接以 webViewId 回调
        if (sInitPage == event) {
            val customEvent = String.format(
                    sEvaluateJavaScriptFormat, callbackId, webView.getWebViewId())
            webView.webView.loadJavaScript(customEvent)
        } else {
            // This bridge is passed as the result target, so API results come back through
            // webCallback into the page.
            webView.apisManager.invokeApi(Event(event, params, callbackId), this)
        }
    }

    /**
     * 网页发布
     * @param event 事件
     * @param params 参数
     * @param viewIds 视图id
     */
    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(sFinAppletWebViewTag, String.format(sWebFormatPublish, event, params, viewIds))
    }

    companion object {
        private const val sInvokeFormat = "webInvoke, event=%s, params=%s, callbackId=%s"
        private const val sInitPage = "initPage"
        private const val sWebFormatPublish = "webPublish, event=%s, params=%s, viewIds=%s"
        /**
         * Both arguments are inserted raw, not quoted, so callbackId and result must already be
         * valid JavaScript expressions.
         */
        private const val sEvaluateJavaScriptFormat = "javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)"
        private const val sFormatPublish = "publish, event=%s, params=%s, viewIds=%s"
        private const val sFinAppletWebViewTag = "FinAppletWebView"
        private const val sFormatInvoke = "invoke, event=%s, params=%s, callbackId=%s"
        private const val sFormatCallback = "callback, callbackId=%s, result=%s"
    }
}
