/*
 * Wraps a FinWebView and a progress bar in one layout, and links the page's JavaScript bridge to
 * an ApisManager that is built from the hosting Activity. Page script calls arrive through the
 * IBridge handler, go to ApisManager or get an immediate reply, and results return as
 * "javascript:" calls into FinChatJSBridge. On page start, on page finish and on every progress
 * change, a small environment script is injected again, so each new document gets the flag and a
 * stub bridge. Navigation goes first to an optional host callback, then to the router-scheme
 * check, then to the default WebView handling. The host Activity must forward its lifecycle calls
 * and activity results so that ApisManager and the file picker receive them.
 */
package com.syvonix.mop.plugins.modules.webview

import android.annotation.TargetApi
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.Keep

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebViewFilePicker
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.mop.plugins.R

/**
 * Must be created with an Activity context, because initApisManager casts the context to Activity
 * and the cast fails for any other Context.
 */
@Keep
class FinAppletWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private const val TAG = "FinAppletWebView"
        private const val REQ_CODE_FILE_CHOOSER = 1
    }

    /**
     * Both views are looked up in init, right after the layout is inflated into this frame, so
     * they are set before any other method runs.
     */
    private var webView: FinWebView
    private var progressBar: ProgressBar
    private lateinit var webViewClient: RouterWebViewClient
    private lateinit var webChromeClient: WebChromeClientImpl
    private var filePicker: FinHTMLWebViewFilePicker? = null
    private lateinit var apisManager: ApisManager
    /**
     * The three host listeners start as null and each is read with a safe call, so events that
     * fire before the host sets a listener are simply dropped.
     */
    private var onWebViewScrollListener: OnWebViewScrollListener? = null
    private var webviewClientCallback: WebviewClientCallback? = null
    private var webChromeClientCallback: WebChromeClientCallback? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_web_view, this)
        progressBar = findViewById(R.id.progressBar)
        webView = findViewById(R.id.finWebView)
        initApisManager()
        // Runs after initApisManager, so apisManager is already set when the bridge handler below
        // can first reach it.
        initWebView()
    }

    private fun initApisManager() {
        val activity = context as Activity
        apisManager = ApisManager(activity)
    }

    private fun initWebView() {
        webViewClient = RouterWebViewClient()
        webChromeClient = WebChromeClientImpl()

        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient

        // Only webInvoke and webCallback act on the call; the other bridge entry points just write
        // a trace line.
        webView.setJsHandler(object : IBridge {

            override fun invoke(event: String?, params: String?): String {
                FinAppTrace.d(TAG, String.format("invoke, event=%s, params=%s", event, params))
                return ""
            }

            override fun invoke(event: String?, params: String?, callbackId: String?) {
                FinAppTrace.d(TAG, String.format("invoke, event=%s, params=%s, callbackId=%s", event, params, callbackId))
            }

            override fun callback(callbackId: String?, result: String?) {
                FinAppTrace.d(TAG, String.format("callback, callbackId=%s, result=%s", callbackId, result))
            }

            override fun publish(event: String?, params: String?, viewIds: String?) {
                FinAppTrace.d(TAG, String.format("publish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
            }

            override fun webInvoke(event: String?, params: String?, callbackId: String?) {
                FinAppTrace.d(TAG, String.format("webInvoke, event=%s, params=%s, callbackId=%s", event, params, callbackId))
                // "initPage" is answered at once with this view's id as the result; any other
                // event becomes an Event for ApisManager, which gets this bridge so that it can
                // reply through webCallback.
                if ("initPage" == event) {
                    val js = String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, getWebViewId())
                    loadJavaScript(js)
                } else {
                    val appletEvent = Event(event, params, callbackId)
                    apisManager.handleEvent(appletEvent, this)
                }

            }

            override fun webPublish(event: String?, params: String?, viewIds: String?) {
                FinAppTrace.d(TAG, String.format("webPublish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
            }

            override fun webCallback(callbackId: String?, result: String?) {
                // callbackId and result are placed into the script without quotes, so both must
                // already be valid JavaScript literals; for example id 3 and result {"ok":true}
                // give FinChatJSBridge.webInvokeCallbackHandler(3,{"ok":true}).
                val js = String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", callbackId, result)
                loadJavaScript(js)
            }
        })

        // Scroll events go to the host listener only when one is set; nothing is buffered while it
        // is null.
        webView.setOnScrollListener(object : FinWebView.OnScrollListener {
            override fun onScrollChanged(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                onWebViewScrollListener?.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY)
            }
        })
    }

    private fun injectJsIntoWindow() {
        // The if-guard leaves an existing FinchatJSBridge untouched and only adds a stub when none
        // exists, so repeated injection is harmless; the environment flag is simply set again each
        // time.
        val js = String.format("window.__fcjs_environment='miniprogram'; if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}")
        webView.evaluateJavascript(js, ValueCallback<String> { })
    }

    private fun loadJavaScript(js: String) {
        webView.loadJavaScript(js)
    }

    /**
     * Only the event name is wrapped in quotes; params are inserted as raw JavaScript, so a JSON
     * object string must be passed as is, not quoted. A null callback drops the result.
     */
    fun callJS(event: String?, params: String?, callback: ValueCallback<String>?) {
        FinAppTrace.d(TAG, String.format("callJS('%s',%s)", event, params))
        val js = String.format("javascript:FinChatJSBridge.webSubscribeCallBackHandler('%s',%s,%s)", event, params, getWebViewId())
        webView.evaluateJavascript(js, ValueCallback<String> { value -> callback?.onReceiveValue(value) })
    }

    // Going back to the first history entry is only allowed when it is a network URL
    private fun canWebViewGoBack(): Boolean {
        val backForwardList = webView.copyBackForwardList()
        return when (val index = backForwardList.currentIndex) {
            0 -> false
            1 -> {
                val backItem = backForwardList.getItemAtIndex(index - 1)
                backItem != null && webView.canGoBack() && URLUtil.isNetworkUrl(backItem.url)
            }
            else -> webView.canGoBack()
        }
    }

    private inner class RouterWebViewClient : WebViewClient() {

        /**
         * The host callback runs first, then the default handling, then the injection, so the host
         * sees each event before the script is added.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            webviewClientCallback?.onPageFinished(view, url)
            super.onPageFinished(view, url)
            injectJsIntoWindow()
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            webviewClientCallback?.onPageStarted(view, url, favicon)
            super.onPageStarted(view, url, favicon)
            injectJsIntoWindow()
        }

        /**
         * A true from the host callback ends handling at once; a null callback or a false lets
         * router URLs be checked, and only then does the default decide.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            val result = webviewClientCallback?.shouldOverrideUrlLoading(view, request)
            if (result != null && result) {
                return true
            }
            val url = request?.url?.toString()
            if (handleRouterUrl(url)) {
                return true
            }

            return super.shouldOverrideUrlLoading(view, request)
        }

        @Suppress("OverridingDeprecatedMember")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val result = webviewClientCallback?.shouldOverrideUrlLoading(view, url)
            if (result != null && result) {
                return true
            }

            if (handleRouterUrl(url)) {
                return true
            }

            return super.shouldOverrideUrlLoading(view, url)
        }

        private fun handleRouterUrl(url: String?): Boolean {
            // The check is a plain prefix match with no "://", so any URL that starts with these
            // letters is sent to an ACTION_VIEW intent and never loads in the WebView.
            if (url != null && url.startsWith(getRouterUrlScheme())) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                return true
            }
            return false
        }
    }

    private inner class WebChromeClientImpl : WebChromeClient() {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun onPermissionRequest(request: PermissionRequest) {
            // Each path settles the request exactly once: it is denied when no Activity is alive,
            // and otherwise the user's OK grants every resource asked for while Cancel, back or
            // touching outside denies it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val activity = context as? Activity
                if (activity == null || activity.isFinishing) {
                    request.deny()
                    return
                }
                AlertDialog.Builder(activity)
                        .setTitle(request.origin.toString())
                        .setMessage(request.resources.joinToString("\n"))
                        .setPositiveButton(android.R.string.ok) { _, _ -> request.grant(request.resources) }
                        .setNegativeButton(android.R.string.cancel) { _, _ -> request.deny() }
                        .setOnCancelListener { request.deny() }
                        .show()
            }
        }

        override fun onProgressChanged(webView: WebView, newProgress: Int) {
            super.onProgressChanged(webView, newProgress)
            // Injection comes before the URL check, so local pages also get the environment script
            // even though their progress is not shown.
            injectJsIntoWindow()
            val url = webView.url
            Log.d(TAG, "onProgressChanged webView url : $url")
            if (!URLUtil.isNetworkUrl(url)) {
                return
            }
            progressBar.progress = newProgress
            // The bar shows only for progress from 1 to 99: for example 0 and 100 both hide it,
            // and 42 shows it at 42.
            if (1 > newProgress || 99 < newProgress) {
                progressBar.visibility = GONE
            } else {
                progressBar.visibility = VISIBLE
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            Log.d(TAG, "onReceivedTitle title : $title")
            if (URLUtil.isValidUrl(title) || URLUtil.isAboutUrl(title)) {
                //如果title为url，或者about::blank之类则不显示
                return
            }
            webChromeClientCallback?.onReceivedTitle(title)
        }

        override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams): Boolean {
            // When initFilePicker has not been called this returns false, so the page gets no file
            // chooser.
            return filePicker?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false
        }

    }

    /**
     * The WebView's hash code is used as the id passed in initPage replies and in callJS, so
     * script can tell which view a call belongs to.
     */
    fun getWebViewId(): Int {
        return webView.hashCode()
    }

    /**
     * Must be called before the page opens a file input for the chooser to work.
     */
    fun initFilePicker(activity: Activity) {
        filePicker = FinHTMLWebViewFilePicker(activity)
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    /**
     * Every result goes to both ApisManager and the file picker, whatever the request code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        apisManager.onActivityResult(requestCode, resultCode, data)
        filePicker?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Together with the other lifecycle methods below, this only forwards to ApisManager, so the
     * host has to call each one from the matching Activity callback.
     */
    fun onCreate() {
        apisManager.onCreate()
    }

    fun onDestroy() {
        apisManager.onDestroy()
    }

    fun onNewIntent(intent: Intent?) {
        apisManager.onNewIntent(intent)
    }

    fun onPause() {
        apisManager.onPause()
    }

    fun onResume() {
        apisManager.onResume()
    }

    fun reload() {
        webView.reload()
    }

    fun setOnWebViewScrollListener(onWebViewScrollListener: OnWebViewScrollListener) {
        this.onWebViewScrollListener = onWebViewScrollListener
    }

    fun setWebChromeClientCallback(webChromeClientCallback: WebChromeClientCallback?) {
        this.webChromeClientCallback = webChromeClientCallback
    }

    fun setWebviewClientCallback(callback: WebviewClientCallback) {
        this.webviewClientCallback = callback
    }

    /**
     * Returns true only when it navigated back, so a false result lets the host handle back
     * itself, for example by closing the page.
     */
    fun webViewGoBack(): Boolean {
        return if (canWebViewGoBack()) {
            webView.goBack()
            true
        } else {
            false
        }
    }

    @Keep
    interface OnWebViewScrollListener {

        fun onScrollChanged(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)

    }

    @Keep
    interface WebviewClientCallback {

        /**
         * Both overloads are required, since RouterWebViewClient asks the callback from both its
         * old string-based path and its request-based path.
         */
        fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean

        fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean

        fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?)

        fun onPageFinished(view: WebView?, url: String?)

    }

    @Keep
    interface WebChromeClientCallback {

        fun onReceivedTitle(title: String?)

    }

    /**
     * Used only by handleRouterUrl to choose which URLs leave the WebView.
     */
    private fun getRouterUrlScheme(): String {
        return "finapplet"
    }
}
