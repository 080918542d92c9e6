/*
 * Hosts the web view that runs a mini app's service layer and acts as the native end of its script
 * bridge. The constructor sets up the web view's clients and adds it as a full-size child. A
 * caller then loads either a generated service.html from the framework directory (preLoadService)
 * or the app's own service.html (loadServiceHtml). When a page finishes loading and packages
 * exist, injectPageFrameAndAppJs picks the start page's package, fetches packages off the UI
 * thread and injects script tags for links not yet loaded. Script messages come in through publish
 * and invoke and go to the event listener or ApiManager, and replies go back as javascript:
 * strings through loadJs. App config, app info, the package manager and start parameters are read
 * from FinAppState at each use.
 */
package app.pageframe

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.api.check.ApiManager
import app.applet.load.FinAppState
import app.pageframe.view.ServiceWebView
import app.async.AsyncRunner
import app.async.doAsync
import app.pkg.unzip.PackageManager2.Companion.subPackageConfigJsonFileName
import app.util.getFileUriString
import app.util.getFrameworkDirByName
import app.util.jsonArrayToList
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.JsonUtil
import org.json.JSONException
import org.json.JSONObject
import java.io.File

/**
 * The view has only this constructor, which takes extra arguments, so it cannot be inflated from
 * XML, and the lint warning about that is suppressed.
 */
@SuppressLint("ViewConstructor")
class ServiceView(
    context: Context,
    private val mEventListener: OnEventListener,
    private val mApisManager: ApiManager
) : LinearLayout(context), IBridge {

    /**
     * Lazy, but the first line of init touches it, so in practice the web view is built during
     * construction.
     */
    private val mServiceWebView by lazy {
        ServiceWebView(context)
    }

    /**
     * A getter rather than a stored value, so each read sees the current FinAppState; mAppInfo
     * below works the same way.
     */
    private val mAppConfig: AppConfig
        get() = FinAppState.appConfig

    private val mAppInfo: FinAppInfo
        get() = FinAppState.finAppInfo

    /**
     * Set by the serviceStart event; when it is already true, a later serviceReady event skips
     * initConfig because config was loaded from the start event's params.
     */
    private var serviceStarted = false
    /**
     * Makes serviceReady handling one-shot: once true, repeated ready events return early.
     */
    var serviceReady = false

    /**
     * The JS handler is registered before any page loads, so bridge calls from the first page
     * reach this object. Window values are injected here and again on page start, finish and each
     * progress step, because every new page load begins with a fresh window.
     */
    init {
        mServiceWebView.setJsHandler(this)
        injectJsIntoWindow(mServiceWebView)
        mServiceWebView.setWebChromeClient(object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Only error-level messages are logged. A null message fails the equality check
                // and falls through to super, so inside the branch consoleMessage is known to be
                // non-null.
                if (consoleMessage?.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    FinAppTrace.d(
                        TAG, "onConsoleMessage ${consoleMessage.lineNumber()}" + ", " +
                                "${consoleMessage.messageLevel()}" + ", " +
                                "${consoleMessage.message()}" + ", " +
                                "${consoleMessage.sourceId()}"
                    )
                }
                return super.onConsoleMessage(consoleMessage)
            }

            // Runs on every progress step, so re-injection and the loading notice repeat many
            // times per load.
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                injectJsIntoView(this@ServiceView, view)
                mEventListener.onServiceLoading()
                FinAppTrace.d(TAG, "onProgressChanged $newProgress")
            }
        })
        mServiceWebView.setWebViewClient(object : WebViewClient() {

            // After load the window values are set again, and app scripts are injected only if the
            // package manager already holds packages; otherwise nothing more happens here.
            override fun onPageFinished(view: WebView?, url: String?) {
                mEventListener.onServiceLoading()
                injectJsIntoWindow(view)
                FinAppTrace.d(TAG, "onPageFinished")
                val packageManager = FinAppState.packageManager
                if (packageManager.hasPackages()) {
                    injectPageFrameAndAppJs()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                mEventListener.onServiceLoading()
                injectJsIntoWindow(view)
                FinAppTrace.d(TAG, "onPageStarted")
            }

            // Both overloads only log and return the default result, so no request is answered
            // locally; the URL is logged only on Lollipop and above.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    FinAppTrace.d(TAG, "shouldInterceptRequest ${request?.url}")
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
                FinAppTrace.d(TAG, "shouldInterceptRequest $url")
                return super.shouldInterceptRequest(view, url)
            }

            // The failure is logged only on M and above, inside the Lollipop check, where the
            // error code and description getters are available.
            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        FinAppTrace.d(
                            TAG,
                            "onReceivedError ${request?.url}, ${error?.errorCode}, ${error?.description}"
                        )
                    }
                }
            }

            // Only logs the URL, status code and reason phrase after the default handling.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?
            ) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    FinAppTrace.d(
                        TAG,
                        "onReceivedHttpError ${request?.url}, ${errorResponse?.statusCode}, ${errorResponse?.reasonPhrase}"
                    )
                }
            }

            // Default handling runs first; the SSL error URL and primary error are then logged on
            // Lollipop and above.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    FinAppTrace.d(TAG, "onReceivedSslError ${error?.url}, ${error?.primaryError}")
                }
            }
        })

        // MATCH_PARENT in both directions makes the web view fill this layout.
        FinAppTrace.trace(mAppConfig.appId, "start")
        addView(mServiceWebView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Loads service.html from the mini app source path as a file URI. The window values are
     * injected right after loadUrl returns, and the page callbacks inject them again as loading
     * goes on.
     */
    fun loadServiceHtml() {
        val file = File(mAppConfig.getMiniAppSourcePath(context), "service.html")
        val pageLocalUri = file.getFileUriString()
        mServiceWebView.loadUrl(pageLocalUri)
        injectJsIntoWindow(mServiceWebView)
    }

    /**
     * Each call rewrites service.html in the framework's script folder, overwriting any earlier
     * copy, then loads it. Its ../script/service.js reference resolves back to that same script
     * folder.
     */
    fun preLoadService() {
        FinAppTrace.d(TAG, "preLoadService")
        val frameworkDir = getFrameworkDirByName(
            context,
            mAppInfo.finStoreConfig.storeName,
            mAppInfo.frameworkVersion
        )
        val scriptDir = File(frameworkDir, "script")
        val serviceHtmlFile = File(scriptDir, "service.html")
        writeServiceHtml(serviceHtmlFile.absolutePath)
        mServiceWebView.loadUrl(serviceHtmlFile.getFileUriString())
    }


    /**
     * Dispatches on the event name. Example: serviceStart with params P sets serviceStarted, runs
     * initConfig(P) and notifies the listener; a later serviceReady with params Q skips initConfig
     * and only notifies and clears the background. If ready comes first, initConfig(Q) runs
     * instead.
     */
    override fun publish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(TAG, "service publish(), event=%s, params=%s, viewIds=%s".format(event, params, viewIds))
        if (event == "custom_event_serviceReady") {
            FinAppTrace.trace(mAppConfig.appId, "service_ready")
            if (serviceReady) {
                return
            }
            serviceReady = true
            if (!serviceStarted) {
                mAppConfig.initConfig(params)
            }
            mEventListener.onServiceReady()
            // The service web view turns transparent only once the service reports ready.
            mServiceWebView.setBackgroundColor(
                ContextCompat.getColor(
                    context,
                    android.R.color.transparent
                )
            )
        } else if (event == "custom_event_serviceStart") {
            FinAppTrace.trace(mAppConfig.appId, "service_start")
            serviceStarted = true
            mAppConfig.initConfig(params)
            mEventListener.onServiceStart()
        } else if (event == "custom_event_onLaunchCalled") {
            mEventListener.onLaunchCalled()
        } else if (event == "custom_event_initLogs") {
            // The initLogs, canvas, appDataChange and default branches all forward to page
            // subscribers with viewIds parsed to an int array. Canvas events match by substring,
            // and a null event reaches the default branch.
            mEventListener.notifyPageSubscribeHandler(event, params, JsonUtil.parseToIntArray(viewIds))
        } else if (event != null && event.contains("custom_event_canvas")) {
            mEventListener.notifyPageSubscribeHandler(event, params, JsonUtil.parseToIntArray(viewIds))
        } else if (event == "custom_event_H5_LOG_MSG") {
            // H5 log messages go only to the trace log and are not forwarded to pages.
            FinAppTrace.d(params)
        } else if (event == "custom_event_appDataChange") {
            mEventListener.notifyPageSubscribeHandler(event, params, JsonUtil.parseToIntArray(viewIds))
        } else {
            mEventListener.notifyPageSubscribeHandler(event, params, JsonUtil.parseToIntArray(viewIds))
        }
    }

    /**
     * applyUpdate is handled natively by the listener. Any other name is wrapped with its
     * callbackId and passed to ApiManager with this bridge, so results can return through
     * callback.
     */
    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "api invoke, event=%s, params=%s, callbackId=%s".format(event, params, callbackId))
        if ("applyUpdate" == event) {
            mEventListener.onApplyUpdate()
        } else {
            mApisManager.invoke2(Event(event, params, callbackId), this)
        }
    }


    /**
     * Both arguments are inserted unquoted, so they must already be script literals: callbackId 5
     * and data {"ok":true} give ServiceJSBridge.invokeCallbackHandler(5,{"ok":true}).
     */
    override fun callback(callbackId: String?, data: String?) {
        val format = "javascript:ServiceJSBridge.invokeCallbackHandler(%s,%s)".format(callbackId, data)
        loadJs(format)
    }

    /**
     * Web invokes are accepted and ignored by this bridge.
     */
    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
    }

    /**
     * Unlike publish, this goes to web subscribers rather than page subscribers.
     */
    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(TAG, "service webPublish(), event=%s, params=%s, viewIds=%s".format(event, params, viewIds))
        mEventListener.notifyWebSubscribeHandler(event, params, JsonUtil.parseToIntArray(viewIds))
    }

    /**
     * Same unquoted insertion as callback, but it calls FinChatJSBridge.webInvokeCallbackHandler.
     */
    override fun webCallback(callbackId: String?, data: String?) {
        val format = "javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)".format(callbackId, data)
        loadJs(format)
    }


    /**
     * The child is removed and the web view destroyed. The lazy instance is not recreated, so
     * later calls act on the destroyed web view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeAllViews()
        mServiceWebView.destroy()
    }

    fun loadJs(js: String) {
        mServiceWebView.loadJavaScript(js)
    }

    // Injects script tags for the package links that are not loaded yet
    fun loadPackageJs(packages: List<Package>) {
        val packageManager = FinAppState.packageManager
        val miniAppPath = packageManager.getMiniAppDir()
        val pageFrameJsUrl = miniAppPath.getFileUriString()

        // Each package's sub-package config JSON is read from the mini app directory, and its
        // "links" are filtered against links already loaded. The survivors are marked as loaded
        // before injection, so calling again with the same package adds nothing. A missing file or
        // bad JSON contributes an empty list. Example: links [a.js, b.js] with a.js loaded yields
        // one tag whose src is pageFrameJsUrl/b.js.
        val content = packages.map { p ->
            try {
                val pkgFile = p.subPackageConfigJsonFileName
                val text = File("${miniAppPath}/$pkgFile").readText()
                val json = JSONObject(text)
                val jsonLinks = json.optJSONArray("links")
                val links = jsonLinks.jsonArrayToList<String>()?.filter {
                    !packageManager.isPackageLoaded(it)
                }
                FinAppTrace.d(TAG, "loadPackageJs links : $links")
                val isEmpty = links.isNullOrEmpty()
                if (!isEmpty) {
                    packageManager.loadedPackageJss.addAll(links)
                    FinAppTrace.d(
                        "PackageManager",
                        "onPackageLoad ${packageManager.loadedPackageJss}"
                    )
                }
                links ?: emptyList<String>()
            } catch (e: Exception) {
                e.printStackTrace()
                emptyList<String>()
            }
        }.flatten().joinToString(separator = "\n") {
            "<script charset=\"utf-8\" src=\"$pageFrameJsUrl/$it\" type=\"text/javascript\"></script>\n"
        }

        // Tags are injected only if at least one remains. Wrapping the markup in a JSONObject
        // escapes its quotes and newlines as a JSON string, so window.injectHtml receives
        // document.head and an object with a content field.
        if (!content.isBlank()) {
            val serialize = JSONObject().put("content", content).toString()
            mServiceWebView.loadJavaScript("javascript:window.injectHtml(document.head, $serialize)")
        }
    }

    /**
     * Unlike loadJs, this hands the script's result to valueCallback.
     */
    fun evaluateScript(script: String, valueCallback: ValueCallback<String>?) {
        mServiceWebView.evaluateJavascript(script, valueCallback)
    }

    /**
     * Synchronous variant with no callbackId: ApiManager's result is returned directly on the
     * calling thread.
     */
    @Throws(JSONException::class)
    override fun invoke(event: String?, params: String?): String? {
        return mApisManager.getSyncResult(Event(event, params))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        FinAppTrace.trace(mAppConfig.appId, "attach")
    }

    /**
     * Writes a fixed page whose only script is service.js, replacing the file's contents.
     */
    fun writeServiceHtml(path: String) {
        File(path).writeText(
            "<!DOCTYPE html>\n" +
                    "<html>\n" +
                    "<head>\n" +
                    "  <meta name=\"content-type\" content=\"text/html; charset=utf-8\">\n" +
                    "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
                    "  <script charset=\"utf-8\" src=\"../script/service.js\" type=\"text/javascript\"></script>\n" +
                    "</head>\n" +
                    "<body>\n" +
                    "</body>\n" +
                    "</html>"
        )
    }

    /**
     * The path comes from rootPath, replaced by startParams.pageURL when that is non-blank, with
     * one leading slash removed, e.g. "/pages/index" becomes "pages/index". A blank result falls
     * back to the app package's first page.
     */
    fun injectPageFrameAndAppJs() {
        var path: String = mAppConfig.rootPath

        val startParams = FinAppState.startParams
        FinAppTrace.d(TAG, "injectPageFrameAndAppJs startParams : $startParams")
        if (startParams != null) {
            val pageURL = startParams.pageURL
            if (!pageURL.isNullOrBlank()) {
                path = pageURL
            }
        }
        path = path.removePrefix("/")

        val packageManager = FinAppState.packageManager
        if (path.isBlank()) {
            packageManager.findAppPackage()?.pages?.takeIf {
                it.isNotEmpty()
            }?.let {
                // A null first entry leaves the path blank, which then selects the app package
                // below.
                path = it[0] ?: ""
            }
        }
        FinAppTrace.d(TAG, "injectPageFrameAndAppJs path : $path")

        val appPackage = packageManager.findAppPackage()
        // A non-blank path uses the package owning that page, or the app package when none is
        // found.
        val pack: Package? = if (path.isBlank()) {
            appPackage
        } else {
            packageManager.findPackageByPage(path) ?: appPackage
        }

        FinAppTrace.d(TAG, "injectPageFrameAndAppJs pack : $pack")

        // With no package at all, the failure is reported with a null package and nothing is
        // fetched.
        if (pack == null) {
            mEventListener.onGetPackageFailed(path, null)
            return
        }

        val packName = pack.name ?: ""

        // Packages are fetched inside doAsync, and both outcomes are posted back to the UI thread
        // because WebView calls must run there. Progress reports are ignored.
        doAsync {
            packageManager.getPackages(path, object : FinCallback<List<Package>> {
                override fun onError(code: Int, message: String?) {
                    FinAppTrace.e(TAG, "getPageFile onError $code, $message")
                    AsyncRunner.runOnUiThread(context) {
                        notifyPackageFailed(this@ServiceView, path, pack)
                    }
                }

                override fun onProgress(progress: Int, message: String?) {
                }

                override fun onSuccess(result: List<Package>) {
                    AsyncRunner.runOnUiThread(context) {
                        loadPackageJs(result)
                    }
                }
            })
        }
    }

    /**
     * Only the event is quoted; s and viewId go in raw, and a null viewId becomes null. Example:
     * onShow, {} and 3 give ServiceJSBridge.subscribeHandler('onShow',{},3).
     */
    fun subscribeHandler2(event: String?, s: String?, viewId: Int?) {
        FinAppTrace.d(TAG, "service subscribeHandler('%s',%s,%s)".format(event, s, viewId))
        val format = "javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)"
            .format(event, s, viewId)
        loadJs(format)
    }

    /**
     * Builds the same string as subscribeHandler2 but runs it through evaluateScript, so the
     * caller receives the script's result.
     */
    fun subscribeHandlerWithCallback(
        event: String?,
        s: String?,
        viewId: Int?,
        valueCallback: ValueCallback<String>?
    ) {
        FinAppTrace.d(TAG, "service subscribeHandler('%s',%s,%s)".format(event, s, viewId))
        val format = "javascript:ServiceJSBridge.subscribeHandler('%s',%s,%s)"
            .format(event, s, viewId)
        evaluateScript(format, valueCallback)
    }

    /**
     * A null view is ignored. The two window fields are set by evaluating the script, and the
     * returned value is only logged.
     */
    private fun injectJsIntoWindow(view: WebView?) {
        if (view == null) return
        val script =
            "javascript:window.__fcjs_user_data_path ='finfile://usr'; javascript:window.isSupportFinclipWebsocket='true'"
        FinAppTrace.d(TAG, "injectJsIntoWindow,$script")
        view.evaluateJavascript(
            script, ValueCallback<String> { FinAppTrace.d(TAG, "onReceiveValue : $it") }
        )
    }


    companion object {
        /**
         * Log tag for every trace call in this class.
         */
        val TAG = "AppService"

        /**
         * Forwards to the instance's private injectJsIntoWindow on the given web view.
         */
        private fun injectJsIntoView(view: ServiceView, windowView: WebView?) {
            view.injectJsIntoWindow(windowView)
        }

        /**
         * Reports a failed fetch to the view's listener with the resolved path and the package
         * chosen for it.
         */
        private fun notifyPackageFailed(view: ServiceView, path: String, pack: Package?) {
            view.mEventListener.onGetPackageFailed(
                path,
                pack
            )
        }
    }
}
