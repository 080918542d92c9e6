/*
 * Turns WebView page events into page notifications and layout changes. It reports onWebviewLoad
 * and onWebviewError for network URLs, keeps the back button and a one-shot history clear in step,
 * and cancels the layout's load timeout when a page finishes. lastErrorUrl ties the error and
 * finish events together.
 */
package app.page.view.htmlweb

import android.text.TextUtils
import android.webkit.URLUtil
import android.webkit.WebView
import app.chat.PageView
import app.chat.PageView.PageContainerCallback
import com.syvonix.lib.applet.client.FinAppTrace
import org.json.JSONObject

private const val TAG = "FinHTMLWebLayout"

class HtmlWebViewClient(private val layout: HtmlWebLayout) : FinUIWebViewClient.PageEventListener {

    /**
     * Holds the last network URL whose main frame failed, so the finish event for that same URL
     * reports no load.
     */
    private var lastErrorUrl: String? = null

    override fun onPageStarted2(view: WebView, url: String) {
        FinAppTrace.d(TAG, "onPageStarted webView url : $url")
        // A new network page start forgets the previous failure.
        if (URLUtil.isNetworkUrl(url)) {
            lastErrorUrl = null
        }
    }

    override fun onPageFinished2(view: WebView, url: String) {
        FinAppTrace.d(TAG, "WebViewClient onPageFinished url : $url & errorNetworkUrl : $lastErrorUrl")
        // Any finish cancels the load timeout, including finishes for non-network URLs.
        layout.clearTimeout()

        if (URLUtil.isNetworkUrl(url)) {
            if (TextUtils.equals(url, lastErrorUrl)) {
                return
            }
            layout.activity.notifyServiceSubscribeHandler("onWebviewLoad", "{}", layout.getPageViewId())
        }
    }

    override fun onVisitedHistoryUpdated(view: WebView, url: String, isReload: Boolean) {
        val callback = layout.callback as PageContainerCallback
        PageView.updateBackButton(callback.getPageView())

        // One-shot: after one history update clears the history, the flag is reset, so later
        // updates keep their history.
        if (layout.needClearWebViewHistory) {
            view.clearHistory()
            layout.needClearWebViewHistory = false
        }
        FinAppTrace.d(TAG, "doUpdateVisitedHistory url : $url")
    }

    override fun onResourceError(webView: WebView?, failingUrl: String?, isForMainFrame: Boolean, description: String?) {
        FinAppTrace.d(TAG, "WebViewClient onReceivedError url : $failingUrl & isForMainFrame : $isForMainFrame")
        // Subresource failures and non-network URLs are ignored.
        if (URLUtil.isNetworkUrl(failingUrl) && isForMainFrame) {
            lastErrorUrl = failingUrl
            var data = "{}"
            // data is {"errMsg":description} when a description exists, otherwise "{}".
            if (!description.isNullOrBlank()) {
                data = JSONObject().put("errMsg", description).toString()
            }
            layout.activity.runOnUiThread {
                layout.activity.notifyServiceSubscribeHandler("onWebviewError", data, layout.getPageViewId())
            }
            layout.showLoadFailed()
        }
    }
}
