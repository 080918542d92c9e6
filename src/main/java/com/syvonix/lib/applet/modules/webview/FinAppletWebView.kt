/*
 * Hosts a FinWebView with a progress bar, wiring in its own page client, chrome client, a script
 * bridge and a scroll forwarder at construction. Page start, page finish and every progress change
 * re-run a script that sets environment globals for the page. Links starting with the router
 * scheme are handed to the system as ACTION_VIEW intents instead of being loaded. Activity results
 * go first to each callback held by the ApiManager and then to the file picker. The file picker
 * exists only after initFilePicker is called; until then file chooser requests return false.
 */
package com.syvonix.lib.applet.modules.webview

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
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebHistoryItem
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.annotation.Keep

import app.api.ApiManager
import app.api.ScrollForwarder
import app.api.WebViewBridge
import app.page.view.htmlweb.HtmlWebChromeClient

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebViewFilePicker
import com.syvonix.lib.applet.page.view.webview.FinWebView

class FinAppletWebView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Built as a property initializer, so it already exists when init assigns it to the web view.
     */
    private val webViewClient = AppWebViewClient()

    lateinit var progressBar: ProgressBar
    lateinit var webView: FinWebView
    private lateinit var webChromeClient: AppWebChromeClient

    var webChromeClientCallback: WebChromeClientCallback? = null
    internal var scrollListener: OnWebViewScrollListener? = null

    /**
     * Read from resources on every access rather than cached.
     */
    private val routerUrlScheme: String
        get() = context.getString(R.string.fin_applet_router_url_scheme)

    lateinit var apisManager: ApiManager

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_web_view, this)
        progressBar = findViewById(R.id.progressBar)
        webView = findViewById(R.id.finWebView)
        // The cast requires the view to be created with an Activity context; any other Context
        // throws ClassCastException here.
        val activity = context as Activity
        apisManager = ApiManager(activity)
        webChromeClient = AppWebChromeClient(activity)
        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient
        webView.jsHandler = WebViewBridge(this)
        webView.setOnScrollListener(ScrollForwarder(this))
    }

    fun setOnWebViewScrollListener(onWebViewScrollListener: OnWebViewScrollListener) {
        scrollListener = onWebViewScrollListener
    }

    fun getWebViewId(): Int {
        return webView.hashCode()
    }

    var filePicker: FinHTMLWebViewFilePicker? = null

    /**
     * Call this before the page opens a file input, otherwise onShowFileChooser returns false.
     */
    fun initFilePicker(activity: Activity) {
        filePicker = FinHTMLWebViewFilePicker(activity)
    }

    // 判断是否可以返回上一页
    fun goBackIfPossible(): Boolean {
        var canGoBack = false
        val myWebBackForwardList = webView.copyBackForwardList()
        when (myWebBackForwardList.currentIndex) {
            0 -> {
                canGoBack = false
            }

            1 -> {
                val lastBackItem: WebHistoryItem? =
                    myWebBackForwardList.getItemAtIndex(myWebBackForwardList.currentIndex - 1)
                if (lastBackItem != null) {
                    canGoBack =
                        webView.canGoBack() && URLUtil.isNetworkUrl(lastBackItem.url)
                }
            }

            else -> {
                canGoBack = webView.canGoBack()
            }
        }
        if (!canGoBack) {
            return false
        }
        webView.goBack()
        return true
    }

    fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Pairs whose first element is null, or whose apis() returns null, are skipped; the second
        // element is passed through to onActivityResult.
        for ((_, pair) in apisManager.callbacks) {
            pair.first?.apis()
                ?.run { pair.first?.onActivityResult(requestCode, resultCode, data, pair.second) }
        }

        // The picker receives every result after the API callbacks, whether or not one of them
        // used it.
        filePicker?.onActivityResult(requestCode, resultCode, data)
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    /**
     * The script sets two window globals. It creates a stub bridge with an empty subscribeHandle
     * only when none exists, so repeated runs leave an existing bridge in place.
     */
    fun injectEnvironment() {
        val script =
            "window.__fcjs_environment='miniprogram'; window.__fcjs_user_data_path ='finfile://usr' ; if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}"
        webView.evaluateJavascript(script) { value ->
            Log.d("FinAppletWebView", "setEnv : $value")
        }
    }

    private inner class AppWebViewClient : WebViewClient() {

        override fun onPageFinished(view: android.webkit.WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Injected on both start and finish, and again on each progress change, so the globals
            // are set again as each new page loads.
            injectEnvironment()
        }


        override fun onPageStarted(view: android.webkit.WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            injectEnvironment()
        }

        override fun shouldOverrideUrlLoading(
            view: android.webkit.WebView?,
            url: String?
        ): Boolean {
            if (handleRouterUrl(url)) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(
            view: android.webkit.WebView?,
            request: WebResourceRequest?
        ): Boolean {
            // Below SDK 21 the url stays null, so handleRouterUrl returns false and the default
            // handling applies.
            val url = if (Build.VERSION.SDK_INT < 21) null else request?.url?.toString()
            if (handleRouterUrl(url)) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        // Links with the router scheme are handed to the system instead of being loaded here
        private fun handleRouterUrl(url: String?): Boolean {
            // A plain prefix match on the scheme string; returning true stops the WebView from
            // loading the URL itself.
            if (url != null && url.startsWith(routerUrlScheme)) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
                )
                this@FinAppletWebView.context.startActivity(intent)
                return true
            }
            return false
        }
    }

    private inner class AppWebChromeClient(activity: Activity) : HtmlWebChromeClient(activity) {

        override fun onPermissionRequest(request: PermissionRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The dialog shows the origin and the requested resources; OK grants all of them,
                // while Cancel or dismissing the dialog denies the request.
                AlertDialog.Builder(this@FinAppletWebView.context)
                    .setMessage("${request.origin} : ${request.resources.joinToString()}")
                    .setPositiveButton(android.R.string.ok) { _, _ -> request.grant(request.resources) }
                    .setNegativeButton(android.R.string.cancel) { _, _ -> request.deny() }
                    .setOnCancelListener { request.deny() }
                    .show()
            }
        }

        override fun onProgressChanged(webView: WebView, newProgress: Int) {
            super.onProgressChanged(webView, newProgress)
            injectEnvironment()
            val webViewUrl = webView.url
            Log.d("FinAppletWebView", "onProgressChanged webView url : $webViewUrl")
            // Pages whose URL is not http or https leave the progress bar untouched.
            if (!URLUtil.isNetworkUrl(webViewUrl)) {
                return
            }
            progressBar.progress = newProgress
            // Shown only for 1 to 99, so 45 shows the bar while 0 or 100 hides it.
            if (1 <= newProgress && 99 >= newProgress) {
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }
        }

        override fun onReceivedTitle(view: android.webkit.WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            Log.d("FinAppletWebView", "onReceivedTitle title : $title")
            val checkTitle = !URLUtil.isValidUrl(title) && !URLUtil.isAboutUrl(title)
            if (checkTitle) {
                this@FinAppletWebView.webChromeClientCallback?.onReceivedTitle(title)
            }
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams
        ): Boolean {
            // With no picker set, false is returned.
            return filePicker?.onShowFileChooser(
                filePathCallback,
                fileChooserParams
            ) ?: false
        }
    }

    /**
     * Receives page titles that passed the URL check in onReceivedTitle.
     */
    @Keep
    interface WebChromeClientCallback {
        fun onReceivedTitle(title: String?)
    }

    /**
     * Set through setOnWebViewScrollListener and held in scrollListener.
     */
    @Keep
    interface OnWebViewScrollListener {
        fun onScrollChanged(l: Int, t: Int, oldL: Int, oldT: Int)
    }
}
