/*
 * Hosts a FinHTMLWebView inside a page, together with a progress bar and a tap-to-reload error
 * overlay, and acts as its JavaScript bridge. The data constructor builds the views and connects
 * HtmlWebViewClient, HtmlChromeClient, the download handler and swipe handling. Those clients call
 * back into this layout to show the error overlay, move the bar and cancel the shared load
 * timeout. Page requests arrive through webInvoke, and answers go back to the page as javascript:
 * URLs built in webCallback.
 */
package app.page.view.htmlweb

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import app.api.check.WebApisManager
import app.task.mainHandler
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebView

private const val TAG = "FinHTMLWebLayout"

class HtmlWebLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), IBridge, SwipeableWebView.SwipeListener {
    /**
     * Resolved on first use, which is the ChromeClient setup in the constructor, so the context
     * must be a FinAppHomeActivity or the cast throws.
     */
    internal val activity: FinAppHomeActivity by lazy { context as FinAppHomeActivity }

    private lateinit var webApisManager: WebApisManager
    private lateinit var appConfig: AppConfig

    private lateinit var pageWebView: FinPageWebView
    lateinit var callback: HtmlWebLayoutCallback
    internal lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView
    lateinit var webView: FinHTMLWebView

    private var chromeClient: ChromeClient? = null
    var timeoutPending: Boolean = false
    var timeoutRunnable: Runnable? = null

    var needClearWebViewHistory = false

    /**
     * Every lateinit field is set only here, so a view built through the primary constructor alone
     * throws on first access to any of them.
     */
    constructor(context: Context,
                appConfig: AppConfig,
                webApisManager: WebApisManager,
                pageWebView: FinPageWebView,
                callback: HtmlWebLayoutCallback) : this(context) {
        this.webApisManager = webApisManager
        this.appConfig = appConfig
        this.callback = callback
        this.pageWebView = pageWebView

        val root = LayoutInflater.from(context).inflate(R.layout.fin_applet_html_web_layout, this)

        progressBar = root.findViewById(R.id.progressBar)

        // Tapping the overlay reloads the page. It is created before the WebView lookup, which is
        // why hideErrorView can already run at this point.
        errorTextView = TextView(context).apply {
            text = context.getString(R.string.fin_applet_load_html_failed)
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            setOnClickListener {
                reloadPage()
            }
        }
        hideErrorView()

        webView = root.findViewById<FinHTMLWebView>(R.id.webView).apply {
            // The overlay is a full-size child of the WebView, so while it is visible it covers
            // the page content.
            addView(errorTextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        webView.setOnLongClickListener {
            // Returning false leaves the long press unconsumed.
            return@setOnLongClickListener false
        }
        val webViewClient = HtmlWebViewClient(this)
        webView.setWebViewClient(FinHTMLWebViewClient(appConfig, webViewClient))

        chromeClient = ChromeClient(activity, HtmlChromeClient(this))
        webView.setWebChromeClient(chromeClient)
        webView.setJsHandler(this)
        webView.setSwipeListener(this)
        webView.setDownloadListener(DownloadHandler(this, context))

    }

    val url : String?
    get() {
        return webView.url
    }

    /** Returns user agent currently used by this HtmlWeb */
    val userAgent: String?
        get() = webView.settings.userAgentString

    /**
     * Hides the load-failed text view.
     */
    fun hideErrorView() {
        errorTextView.visibility = View.GONE
    }

    /**
     * Returns true when it navigated back and consumed the press. False leaves back handling to
     * the caller.
     */
    fun handleBack(): Boolean {
        hideErrorView()
        if (canGoBackInHistory()) {
            webView.goBack()
            return true
        }

        return false
    }

    private fun reloadPage() {
        // Clearing first resets timeoutPending, so the reload's first progress below 100 arms a
        // fresh 60 s timer.
        clearTimeout()
        hideErrorView()
        webView.reload()
    }

    fun loadUrl(url: String?) {
        visibility = View.VISIBLE
        webView.loadUrlThrottled(url)
    }

    /** Shows the load-failed view and stops loading. */
    internal fun showLoadFailed() {
        errorTextView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        webView.stopLoading()
    }

    /**
     * In this layout only webCallback and webInvoke do work. This variant returns null, and the
     * other bridge overrides have empty bodies.
     */
    override fun invoke(event: String?, params: String?): String? {
        return null
    }

    override fun invoke(event: String?, params: String?, callbackId: String?) {

    }

    override fun callback(callbackId: String?, result: String?) {

    }

    override fun publish(event: String?, params: String?, viewIds: String?) {

    }

    override fun webCallback(callbackId: String?, result: String?) {
        FinAppTrace.d(TAG, String.format("webCallback, callbackId=%s, result=%s", callbackId, result))
        // Both values are inserted unquoted, so result must already be JavaScript text such as
        // JSON. For example, callbackId 3 with result {"ok":true} becomes
        // FinChatJSBridge.webInvokeCallbackHandler(3,{"ok":true}).
        webView.loadJavaScript(String.format(
                "javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)",
                callbackId, result))
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(TAG,
                String.format("web api invoke, event=%s, params=%s, callbackId=%s",
                        event, params, callbackId))

        // initPage is answered here with this page's view id, for example
        // webInvokeCallbackHandler(7,5) for callbackId 7 and viewId 5, and never reaches
        // webApisManager.
        if ("initPage" == event) {
            val jsCode = String.format("javascript:FinChatJSBridge." +
                    "webInvokeCallbackHandler(%s,%s)", callbackId, getPageViewId())
            webView.loadJavaScript(jsCode)
            return
        }
        FinAppTrace.d("Page",
                String.format("web api invoke, event=%s, params=%s, callbackId=%s",
                        event, params, callbackId))

        // Every other event goes to webApisManager with this layout passed as the bridge.
        val evt = Event(event, params, callbackId)
        webApisManager.invoke2(evt, this)
    }

    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(TAG, String.format("webPublish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
    }

    /** Check if backward in WebView history is possible */
    fun canGoBackInHistory(): Boolean {
        val currentList = webView.copyBackForwardList()
        val currentIndex = currentList.currentIndex

        // An index of -1 (empty list) or 0 (first entry) leaves nothing behind to go back to.
        if (currentIndex < 1) {
            return false
        }

        for (i in currentIndex downTo 0) {
            val item = currentList.getItemAtIndex(i)
            if (item != null) {
                val url = item.url
                if (URLUtil.isNetworkUrl(url) && webView.canGoBack()) {
                    return true
                }
            }
        }

        return false

    }

    fun getPageViewId(): Int {
        return pageWebView.viewId
    }

    fun clearTimeout() {
        // Removes the timeout from the main handler it was posted on, attached or not.
        timeoutRunnable?.apply { mainHandler.removeCallbacks(this) }
        // Resetting both fields lets the next progress report below 100 post a new timer.
        timeoutPending = false
        timeoutRunnable = null
    }

    fun evaluateJavascript(value: String?, callback: ValueCallback<String>?) {
        webView.evaluateJavascript(value, callback)
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // This does nothing when there is no ChromeClient or no file chooser from it.
        chromeClient?.getFileChooser()?.apply {
            onActivityResult(requestCode, resultCode, intent)
        }
    }

    fun downloadFile(url: String?, contentDisposition: String?, mimetype: String?) {
        val request = DownloadManager.Request(Uri.parse(url))
        request.allowScanningByMediaScanner()
        // The system notification shows while the download runs and stays after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        request.setAllowedOverMetered(false)
        request.setVisibleInDownloadsUi(false)
        request.setAllowedOverRoaming(true)
        // The download runs only on Wi-Fi and is also barred from metered networks, while roaming
        // is allowed.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
        // The name is guessed from the URL, Content-Disposition and MIME type. It serves both as
        // the notification title and as the file name in the public Downloads directory.
        val filename = URLUtil.guessFileName(url, contentDisposition, mimetype)
        request.setTitle(filename)
        request.setDescription("正在下载...")
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        // If the download service is unavailable, dm and id are null and only the log line runs.
        val dm: DownloadManager? = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        val id: Long? = dm?.enqueue(request)
        FinAppTrace.d(TAG, "downloadFile $id")
    }

    /**
     * This interface has no members. Callers cast the callback to PageContainerCallback to reach
     * the page view.
     */
    interface HtmlWebLayoutCallback
}
