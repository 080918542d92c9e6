/*
 * Hosts one mini-program page: a pull-to-refresh container whose content stacks the page web view,
 * input and text-area overlays, cover views, an HTML web layout, an error view and a toast.
 * Construction wires every child in initViews, taking a prewarmed web view from the shared pool.
 * Bridge traffic enters through onPublish and onInvoke, which route each event name to a child
 * manager or back to the service layer via notifyPageEvent, then report it to PageCallback.
 * Content arrives one of two ways: with packages present, injectPageHtml pushes the page HTML into
 * the already-ready web view once; without them, openPage loads a local HTML file. Flags such as
 * lastOpenType, renderReplayed, viewReady and htmlInjected carry state between these paths.
 */
package app.chat

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import app.api.check.WebApisManager
import app.applet.load.FinAppState
import app.chat.tabbar.ErrorView
import ui.chrysanthemum.PageHeader
import ui.chrysanthemum.PullRefreshLayout
import app.page.view.htmlweb.DefaultWebViewClient
import app.page.view.htmlweb.FinPageWebView
import app.page.view.htmlweb.FinUIWebViewClient
import app.page.view.htmlweb.HtmlWebLayout
import app.cover.CoverContainerView
import app.cover.CoverManager
import app.input.InputManager
import app.input.TextAreaController
import applet.nativeview.NativeViewManager
import app.scanner.CameraComponent
import app.util.appendHtmlSuffix
import app.util.getSourceDir
import app.util.hideKeyboard
import app.util.readFileText
import app.domain.CheckResult
import app.domain.DomainChecker
import app.async.doAsync
import app.frame.ToastView
import app.media.video.PlayerContainer
import app.storage.LocalStorage
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.page.view.webview.FinWebView
import org.json.JSONException
import org.json.JSONObject
import java.io.File

class PageLayout(
    activity: FinAppHomeActivity,
    appConfig: AppConfig,
    webApisManager: WebApisManager,
    page: PageView,
    path: String,
    onEventListener: OnEventListener,
    callback: PageLayout.PageCallback,
    htmlWebLayoutCallback: HtmlWebLayout.HtmlWebLayoutCallback
) : PullRefreshLayout(activity, null, 0), BridgeHandler.BridgeListener {

    /**
     * Taken from the shared prewarm pool in initViews; the camera, native views, video players and
     * scroll covers are added as its children so they scroll with the page content.
     */
    lateinit var pageWebView: FinPageWebView // page webView

    /**
     * Starts hidden; shown by insertHTMLWebView and by showErrorPage, and while it is visible
     * pull-to-refresh stays disabled.
     */
    lateinit var htmlWebLayout: HtmlWebLayout // html webView
    private lateinit var input: InputManager // input
    private lateinit var textArea: TextAreaController
    private lateinit var mNativeView: NativeViewManager // native view
    private lateinit var cameraLayout: CameraComponent // camera
    private lateinit var videoPlayerContainer: PlayerContainer // video players
    private lateinit var coversManager: CoverManager // covers
    private lateinit var scrollCoversLayout: CoverContainerView // scroll covers
    private lateinit var fixedCoversLayout: CoverContainerView // fixed covers
    internal lateinit var toastView: ToastView // toast
    private lateinit var errorView: ErrorView // error
    private lateinit var keyboardHeightProvider: KeyboardHeightProvider // keyboard

    /**
     * Set by openPage for reLaunch or redirectTo so the next visited-history update clears the web
     * view's back stack, then reset.
     */
    private var needClearHistory = false

    /**
     * Created once and reused by syncScrollRange; cancelScrollSync only removes pending posts of
     * it and keeps the reference.
     */
    private var scrollSyncTask: Runnable? = null

    /**
     * Remembered by openPage so the error view's refresh and the console-error replay can reopen
     * the page the same way; null before the first open.
     */
    private var lastOpenType: String? = null // last open type
    private var renderReplayed = false
    /**
     * Latches true the first time the web view reports ready, so notifyViewReady starts package
     * loading at most once.
     */
    private var viewReady = false
    /**
     * Latches true after a successful injection so the page HTML is pushed into the web view only
     * once.
     */
    private var htmlInjected = false
    /**
     * Set to ERROR by showError and showErrorPage, back to NORMAL by openPage and hideErrorView.
     */
    var status = PageStatus.NORMAL

    internal lateinit var activity: FinAppHomeActivity
    lateinit var appConfig: AppConfig
        private set
    private lateinit var webApisManager: WebApisManager
    private lateinit var page: PageView
    internal lateinit var path: String
    internal lateinit var pageEventHandler: PageEventHandler
    private lateinit var callback: PageCallback
    private lateinit var htmlWebLayoutCallback: HtmlWebLayout.HtmlWebLayoutCallback

    /**
     * Stores the arguments before initViews runs, because initViews reads appConfig, path and
     * activity.
     */
    init {
        this.activity = activity
        this.appConfig = appConfig
        this.webApisManager = webApisManager
        this.page = page
        this.path = path
        this.pageEventHandler = PageEventHandler(appConfig, this, onEventListener)
        this.callback = callback
        this.htmlWebLayoutCallback = htmlWebLayoutCallback
        initViews()
    }

    val pageId get() = page.webViewId
    /**
     * Null whenever the HTML layout is hidden, even if its web view still holds a URL.
     */
    val htmlWebViewUrl get() = if (isHtmlWebLayoutVisible()) htmlWebLayout.url else null
    val htmlWebViewUserAgent get() = if (isHtmlWebLayoutVisible()) htmlWebLayout.userAgent else null
    /**
     * The focused single-line input wins, then the focused text area; with neither focused the
     * result is null, e.g. a focused input with cursor at 3 and selection to 7 gives (3, 7).
     */
    val selectedTextRange
        get() = input.currentEdit.takeIf { it.hasFocus() }?.let {
            Pair(it.selectionStart, it.selectionEnd)
        } ?: textArea.activeInput.takeIf { it.hasFocus() }?.let {
            Pair(it.selectionStart, it.selectionEnd)
        }

    /**
     * Resolves the unpacked package directory from the current app's store name, framework version
     * and app id; injectPageHtml reads page files from here.
     */
    private fun getSourceDir(): File {
        val finAppInfo = FinAppState.finAppInfo
        return getSourceDir(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion, finAppInfo.appId
        )
    }

    /**
     * 通知 View 可交互
     */
    fun notifyViewReady() {
        // A second call after success is a no-op; if the web view is not ready yet the flag stays
        // false so a later viewReady event can retry.
        if (viewReady) {
            return
        }
        if (pageWebView.isViewReady()) {
            viewReady = true
            // Package loading runs off the main thread and only when packages exist; without them
            // openPage loads the HTML directly.
            if (FinAppState.packageManager.hasPackages()) {
                FinAppTrace.d("PageCore", "onViewReady $path")
                doAsync(task = PackageLoadAction(this))
            }
        }
    }

    fun isHtmlWebLayoutVisible() = htmlWebLayout.visibility == View.VISIBLE

    fun isErrorStatus(): Boolean {
        return status == PageStatus.ERROR
    }

    fun disablePullRefresh() {
        isEnabled = false
    }

    /**
     * Only re-enables; the HTML layout being visible or the page not configured for pull-down
     * leaves the current state unchanged.
     */
    fun enablePullRefreshIfConfigured() {
        if (isHtmlWebLayoutVisible()) {
            return
        }
        if (appConfig.isEnablePullDownRefresh(path)) {
            isEnabled = true
        }
    }

    fun hideErrorView() {
        // Clears the title as well so a later showError does not briefly show stale text.
        status = PageStatus.NORMAL
        errorView.setTitle("")
        errorView.visibility = View.GONE
    }

    fun hideToast() {
        toastView.hide()
    }

    private fun initViews() {
        // Read once here; the scroll listener below reuses this captured value rather than
        // rereading the config.
        val pullDownEnabled = appConfig.isEnablePullDownRefresh(path) // 下拉刷新
        isEnabled = pullDownEnabled
        setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh(manual: Boolean) {
                FinAppTrace.d("PageCore", "start onPullDownRefresh")
                val param = JSONObject()
                    .put("webViewId", pageWebView.viewId)
                    .put("refreshType", if (manual) "manual" else "")
                notifyPageEvent("onPullDownRefresh", param.toString())
            }
        })
        val contentLayout = FrameLayout(activity)

        // webView
        FinAppState.webViewManager.apply {
            // 执行 webView 预热
            fillPool()
            // 获取 webView 预热值
            pageWebView = finPageWebViews.removeAt(0)
            // Routes this web view's bridge publish and invoke calls to onPublish and onInvoke.
            pageWebView.pageWebViewBridge.listener = this@PageLayout
            pageWebView.tag = path

            // 设置 webView 事件监听
            pageWebView.webViewClient =
                DefaultWebViewClient(appConfig, object : FinUIWebViewClient.PageEventListener {

                    override fun onPageStarted2(
                        webView: WebView,
                        url: String
                    ) {

                    }

                    override fun onPageFinished2(
                        webView: WebView,
                        url: String
                    ) {
                        // Page height is not final when loading finishes, so the cover container
                        // height is polled after each load.
                        syncScrollRange()
                    }

                    override fun onVisitedHistoryUpdated(
                        webView: WebView,
                        url: String,
                        isReload: Boolean
                    ) {
                        FinAppTrace.d("PageCore", "doUpdateVisitedHistory url : $url")
                        // Clearing here, after history updates, drops the pages before a reLaunch
                        // or redirectTo from the back stack.
                        if (needClearHistory) {
                            pageWebView.clearHistory()
                            needClearHistory = false
                        }
                    }

                    override fun onResourceError(
                        webView: WebView?,
                        code: String?,
                        mainFrame: Boolean,
                        desc: String?
                    ) {
                        FinAppTrace.d(
                            "PageCore",
                            "pageWebView webViewClient onReceivedError : $code, $mainFrame, $desc"
                        )
                    }

                })
            pageWebView.setWebChromeClient(object : WebChromeClient() {
                override fun onProgressChanged(
                    view: WebView?,
                    newProgress: Int
                ) {
                    super.onProgressChanged(view, newProgress)
                }

                override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
                    if (message == null) {
                        FinAppTrace.d("PageCore", "onConsoleMessage $message")
                        return super.onConsoleMessage(message)
                    }
                    val lineNumber = message.lineNumber()
                    val msg = message.message()
                    val level = message.messageLevel()
                    val sourceId = message.sourceId()
                    // Only error-level messages are logged in detail and can trigger a render
                    // replay.
                    if (level == ConsoleMessage.MessageLevel.ERROR) {
                        FinAppTrace.d(
                            "PageCore",
                            "onConsoleMessage $lineNumber, $msg, $level, $sourceId, " +
                                    "${pageWebView!!.isDomContentLoaded()}, ${pageWebView!!.isViewReady()}"
                        )
                        // An error logged before DOMContentLoaded is taken as a failed first
                        // render, and the last open is replayed once (renderReplayed is cleared at
                        // DOMContentLoaded). lastOpenType is null before any
                        // openPage call, so nothing is replayed then.
                        if (!pageWebView.isDomContentLoaded() && lastOpenType != null && !renderReplayed) {
                            renderReplayed = true
                            openPage(lastOpenType!!)
                        }
                    }
                    return super.onConsoleMessage(message)
                }
            })
            pageWebView.setOnScrollListener(object : FinWebView.OnScrollListener {
                override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                    // Pull-to-refresh is allowed only while the page is scrolled to the very top
                    // and the page enabled it, e.g. t = 120 disables it until scrolling back to 0.
                    isEnabled = t == 0 && pullDownEnabled
                }
            })

            pageWebView.setSwipeListener(page)

            contentLayout.addView(pageWebView, -1, -1)
            // Called right after the web view is attached; a prewarmed view may already be ready
            // and start package loading here.
            notifyViewReady()
        }

        // 输入控件容器
        val topLayout = FrameLayout(activity)
        // Added above the web view so input and text-area overlays draw over page content.
        contentLayout.addView(topLayout, -1, -1)

        // input
        input = InputManager(activity, this, topLayout)

        // text area
        textArea =
            TextAreaController(activity, this, topLayout)

        // 键盘监听
        this.keyboardHeightProvider = KeyboardHeightProvider(activity).apply {
            this.listeners.add(input)
            this.listeners.add(textArea)
            // The keyboard-height popup needs a window token; if none exists yet it is not shown
            // here and no keyboard height is measured through it.
            if (this.isShowing.not() && this.rootView.windowToken != null) {
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                showAtLocation(this.rootView, Gravity.NO_GRAVITY, 0, 0)
            }
        }

        val nativeViewLayout = FrameLayout(activity)
        pageWebView.addView(nativeViewLayout)
        mNativeView =
            NativeViewManager(activity, this, nativeViewLayout)

        cameraLayout = CameraComponent(activity).apply {
            id = R.id.fin_applet_camera_layout
            this.bind(this@PageLayout, this@PageLayout.appConfig)
        }
        // Children added later to the web view draw above earlier ones: native views, then camera,
        // then video, then scroll covers.
        pageWebView.addView(cameraLayout)

        videoPlayerContainer = PlayerContainer(context).apply {
            bind(this@PageLayout, this@PageLayout.appConfig)
        }
        // Full width with wrap-content height.
        pageWebView.addView(videoPlayerContainer, FrameLayout.LayoutParams(-1, -2))

        // scroll covers
        scrollCoversLayout = CoverContainerView(activity).apply {
            visibility = View.GONE
        }
        pageWebView.addView(scrollCoversLayout)

        // fixed covers
        fixedCoversLayout = CoverContainerView(activity).apply {
            visibility = View.GONE
        }
        // Fixed covers sit in the content layout, not the web view, so they stay put while the
        // page scrolls.
        contentLayout.addView(fixedCoversLayout, -1, -1)

        // Handed to CoverManager together with both cover containers.
        val opViews =
            listOf(
                cameraLayout,
                nativeViewLayout,
                videoPlayerContainer
            )
        coversManager =
            CoverManager(
                this,
                scrollCoversLayout,
                fixedCoversLayout,
                opViews
            )

        // html web
        htmlWebLayout = HtmlWebLayout(
            context,
            appConfig,
            webApisManager,
            pageWebView,
            htmlWebLayoutCallback
        )
        htmlWebLayout.visibility = View.GONE
        // Added after the fixed covers, so when visible it covers the page web view and the fixed
        // covers; the error view and toast added next draw above it.
        contentLayout.addView(htmlWebLayout, -1, -1)

        // error
        errorView = ErrorView(activity)
        errorView.visibility = View.GONE
        errorView.callback = object : ErrorView.Callback {
            override fun onRefresh() {
                // Does nothing until openPage has been called at least once.
                val openType = lastOpenType ?: return
                openPage(openType)
            }
        }
        contentLayout.addView(errorView, -1, -1)

        // toast
        toastView = ToastView(context)
        contentLayout.addView(toastView, -1, -1)

        // Header and content are assigned last, once every child is built and attached.
        header = PageHeader(context)

        content = contentLayout
    }

    /**
     * Runs only when all four guards pass: packages exist, nothing injected yet, the web view is
     * ready and this layout is visible; setVisibility retries when the layout becomes visible.
     */
    fun injectPageHtml() {
        if (!FinAppState.packageManager.hasPackages()) {
            FinAppTrace.d("PageCore", "injectPageHtml $path ${FinAppState.packageManager.hasPackages()}")
            return
        }
        if (htmlInjected) {
            FinAppTrace.d("PageCore", "injectPageHtml $path $htmlInjected")
            return
        }
        if (!pageWebView.isViewReady()) {
            FinAppTrace.d("PageCore", "injectPageHtml $path ${pageWebView.isViewReady()}")
            return
        }
        if (visibility != View.VISIBLE) {
            FinAppTrace.d("PageCore", "injectPageHtml $path $visibility")
            return
        }

        val sourceDir = getSourceDir()
        val filepath = path.appendHtmlSuffix()
        val file = File(sourceDir, filepath)
        // Wrapping the file text in a JSONObject escapes quotes and newlines so it can be embedded
        // as a JavaScript object literal.
        val param = JSONObject()
            .put("content", file.readText())
        val js = "javascript:window.injectHtml(document.head, $param)"
        FinAppTrace.d("PageCore", "injectPageHtml $filepath $js")
        pageWebView.loadJavaScript(js)

        // Set only after loadJavaScript is issued, so an early return by any guard leaves
        // injection possible later.
        htmlInjected = true
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Clearing the tag first drops the path marker before the view is destroyed.
        pageWebView.tag = null
        pageWebView.destroy()
        // clean html web view
        htmlWebLayout.webView.let { webView ->
            dispatchEvent("pageonunload", "{}")
            webView.tag = null
            webView.destroy()
        }
        toastView.cancelHide()
        // keyboard height provider
        keyboardHeightProvider.listeners.clear()
        keyboardHeightProvider.dismiss()
        // clear scroll sync task
        cancelScrollSync()
    }

    /**
     * Shows a page inside the HTML web layout instead of the native error view, and disables
     * pull-to-refresh and hides the toast while it is shown.
     */
    fun showErrorPage() {
        this.status = PageStatus.ERROR
        htmlWebLayout.visibility = View.VISIBLE
        htmlWebLayout.webView.loadUrl(DomainChecker.pageUrlFor(CheckResult.LEGAL))
        disablePullRefresh()
        toastView.hide()
    }

    // ** video ********************************************************************************************************

    fun pauseVideoPlayer() {
        videoPlayerContainer.pause()
    }

    fun resumeVideoPlayer() {
        videoPlayerContainer.resume()
    }

    // ** scroll range *************************************************************************************************

    fun cancelScrollSync() {
        scrollSyncTask?.let { removeCallbacks(it) }
    }

    fun syncScrollRange() {
        // Grows the scroll-cover container to the web view's full scroll range, only when that
        // range is taller than the visible height; e.g. range 3200 with height 1800 sets the
        // container to 3200.
        val syncRange = {
            val contentHeight = pageWebView.contentHeight
            val rangeHeight = pageWebView.computeVerticalScrollRange()
            val layoutHeight = pageWebView.height
            FinAppTrace.d(
                "PageCore",
                "syncWebViewScrollRangeToCoverViews : $rangeHeight, $contentHeight, $layoutHeight"
            )
            if (rangeHeight > layoutHeight) {
                scrollCoversLayout.minimumHeight = rangeHeight
                scrollCoversLayout.layoutParams.height = rangeHeight
                cancelScrollSync()
            }
        }

        // Removes any pending run before posting again, so a new call does not stack a second
        // chain on top of a pending one.
        cancelScrollSync()
        if (scrollSyncTask == null) {
            // Each run calls syncRange and reposts itself 500 ms later while its count is below 6.
            scrollSyncTask = object : Runnable {
                var count = 0
                override fun run() {
                    count += 1
                    syncRange()
                    if (count < 6) {
                        postDelayed(this, 500)
                    }
                }
            }
        }

        post(scrollSyncTask!!)
    }

    // ** open and show ************************************************************************************************

    fun openPage(openType: String) {
        lastOpenType = openType
        // Reopening clears an earlier error status.
        status = PageStatus.NORMAL
        // With packages, content comes from injectPageHtml, so this only hides the HTML layout.
        if (FinAppState.packageManager.hasPackages()) {
            htmlWebLayout.visibility = View.GONE
            return
        }
        // load html content
        val uri = Uri.parse(path)
        // Uri.path drops any query, e.g. "pages/a.html?id=1" becomes "pages/a.html"; if parsing
        // yields no path the raw path is used.
        val pagePath = uri.path ?: path
        val sourcePath: String = appConfig.getMiniAppSourcePath(context)
        // The trailing separator makes relative resources in the HTML resolve inside the source
        // directory.
        val baseURL = Uri.fromFile(File(sourcePath)).toString() + File.separator
        val htmlPath = File(sourcePath, pagePath)
        if (htmlPath.exists()) {
            val html = htmlPath.readFileText()
            FinAppTrace.d(
                "PageCore",
                "loadContent $pageWebView, BaseURL: $baseURL, ${html.length}"
            )
            if ("reLaunch" == openType || "redirectTo" == openType) {
                needClearHistory = true
            }
            pageWebView.loadDataWithBaseURL(
                baseURL, html, "text/html", "UTF-8", null
            )
            htmlWebLayout.visibility = View.GONE
            if ("reLaunch" == openType || "redirectTo" == openType) {
                htmlWebLayout.needClearWebViewHistory = true
            }
        } else {
            // A missing HTML file switches the page into the HTML-layout error display.
            showErrorPage()
        }
    }

    /**
     * A null message is passed on to setTitle as is.
     */
    fun showError(message: String?) {
        status = PageStatus.ERROR
        errorView.setTitle(message)
        errorView.visibility = View.VISIBLE
    }

    fun notifyPageEvent(event: String?, param: String?) {
        val viewId = pageWebView.viewId
        // Events always carry the page web view's id, not the HTML web view's.
        this.pageEventHandler.onEventListener.notifyServiceSubscribeHandler(event, param, viewId)
    }

    fun invokeNativeCallback(viewId: String?, callback: ICallback?) {
        // Both arguments are force-unwrapped, so a null id or callback throws here.
        mNativeView.invokeNativeViewTask(viewId!!, callback!!)
    }

    fun showToast(visible: Boolean, param: String?) {
        toastView.showToast(visible, param)
    }

    fun setInputValue(params: String) {
        input.showKeyBoard(params)
    }

    /**
     * Targets the HTML web view; the event name is quoted but params is inserted as raw
     * JavaScript, e.g. ("pageonunload", "{}") builds subscribeHandler('pageonunload',{}).
     */
    fun dispatchEvent(event: String, params: String) {
        val js = "javascript:FinChatJSBridge." +
                "subscribeHandler('%s',%s)".format(event, params)
        htmlWebLayout.webView.loadJavaScript(js)
    }

    /**
     * Same bridge call as dispatchEvent but sent to the page web view; a null event becomes the
     * text null inside quotes.
     */
    fun subscribeHandler(event: String?, value: String?) {
        val js = "javascript:FinChatJSBridge." +
                "subscribeHandler('%s',%s)".format(event, value)
        pageWebView.loadJavaScript(js)
    }

    /**
     * Both values are inserted unquoted, so viewIds must already be a valid JavaScript expression
     * such as a number or array.
     */
    fun invokeCallbackHandler(viewIds: String?, res: String?) {
        val js = "javascript:FinChatJSBridge." +
                "invokeCallbackHandler(%s,%s)".format(viewIds, res)
        pageWebView.loadJavaScript(js)
    }

    // ** Page Event Impl **********************************************************************************************

    override fun onPublish(
        webView: FinPageWebView,
        event: String?,
        value: String?,
        viewIds: String?
    ) {
        FinAppTrace.d(
            "PageCore",
            "view@${webView.viewId} publish(), event=$event, params=$value, viewIds=$viewIds"
        )
        // Page-event, null, empty and any unrecognised names all fall through to notifyPageEvent
        // unchanged; only the listed names get special handling, and the canvas event is dropped.
        when (event) {
            "custom_event_PAGE_SHARE" -> notifyPageEvent("onShareAppMessage", value)
            "custom_event_viewReady" -> notifyViewReady()
            "custom_event_DOMContentLoaded" -> {
                FinAppTrace.d("PageCore", "custom_event_DOMContentLoaded")
                // Re-arms the one-time render replay in onConsoleMessage for the next page load.
                renderReplayed = false
                notifyPageEvent("DOMContentLoaded", value)
                // Scroll bars go off on the page web view and on in the HTML web view once the DOM
                // is ready.
                webView.setScrollBarEnabled(false, true)
                htmlWebLayout.webView.setScrollBarEnabled(true, true)
            }
            "custom_event_H5_LOG_MSG" -> FinAppTrace.d("PageCore", value)
            "custom_event_getImageBase64" -> pageEventHandler.loadImage(event.orEmpty(), value)
            "custom_event_CANVAS_EVENT" -> {}
            "custom_event_PAGE_EVENT",
            null, "" -> notifyPageEvent(event, value)
            else -> notifyPageEvent(event, value)
        }
        // Runs after every event, including the canvas event that is otherwise ignored.
        callback.onPageInvoke(this, event, value, viewIds)
    }

    override fun onInvoke(
        webView: FinPageWebView,
        evtName: String?,
        evtParam: String?,
        evtCbId: String?
    ) {
        FinAppTrace.d(
            "PageCore",
            "view@${webView.viewId} invoke(), event=$evtName, params=$evtParam, callbackIds=$evtCbId"
        )
        // Parsed once up front; only the HTML web view branches read it, for their src field.
        val param = Event(evtName, evtParam, evtCbId).param
        when (evtName) {
            // 获取页面初始化渲染缓存
            "getInitialRenderingCache" -> {
                FinAppTrace.d("PageCore", "getInitialRenderingCache params : $evtParam")
                try {
                    // A null or malformed param, or a missing path field, throws JSONException and
                    // is answered with the fail callback instead.
                    val path = JSONObject(evtParam ?: "").getString("path")
                    // The cached value is read under the key render-cache: plus the page path and
                    // pushed to the page before the ok callback fires.
                    subscribeHandler(
                        "onInitialRenderingCacheReady",
                        LocalStorage.getInstance()
                            .getString("render-cache:$path", "")
                    )
                    invokeCallbackHandler(evtCbId, JSONObject().put("errMsg", "getInitialRenderingCache:ok").toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                    // The fallback repeats the fail reply as a literal string in case building the
                    // JSON object also throws.
                    try {
                        invokeCallbackHandler(evtCbId, JSONObject().put("errMsg", "getInitialRenderingCache:fail").toString())
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        invokeCallbackHandler(evtCbId, "{\"errMsg\":\"getInitialRenderingCache:fail\"}")
                    }
                }
            }

            // 存储页面初始化渲染缓存
            "saveInitialRenderingCache" -> {
                FinAppTrace.d("PageCore", "saveInitialRenderingCache params : $evtParam")
                try {
                    // Both path and data are required; missing either one lands in the fail branch
                    // and nothing is stored.
                    val obj = JSONObject(evtParam ?: "")
                    val path = obj.getString("path")
                    val data = obj.getString("data")
                    LocalStorage.getInstance()
                        .putString("render-cache:$path", data)
                    invokeCallbackHandler(
                        evtCbId,
                        JSONObject().put("errMsg", "saveInitialRenderingCache:ok").toString()
                    )
                } catch (exception: JSONException) {
                    exception.printStackTrace()
                    try {
                        invokeCallbackHandler(
                            evtCbId,
                            JSONObject().put("errMsg", "saveInitialRenderingCache:fail").toString()
                        )
                    } catch (exception: JSONException) {
                        exception.printStackTrace()
                        invokeCallbackHandler(
                            evtCbId,
                            "{\"errMsg\":\"saveInitialRenderingCache:fail\"}"
                        )
                    }
                }
            }

            // 隐藏软键盘
            "hideKeyboard" -> {
                // Handled directly here; every other input event is delegated to the input or
                // text-area controller with its callback id.
                hideKeyboard(activity as Context)
            }

            // 显示输入框
            "showKeyboard" -> {
                input.showKeyBoard(evtParam, evtCbId)
            }
            "updateInput" -> {
                input.updateInput(evtParam, evtCbId)
            }

            // 多行输入框
            "textarea_showKeyboard" -> {
                textArea.showTextArea(evtParam, evtCbId)
            }
            "textarea_updateInput" -> {
                textArea.updateTextArea(evtParam, evtCbId)
            }

            // update covers
            "insertImageView" -> coversManager.insertImageView(evtParam, evtCbId)
            "insertTextView" -> coversManager.insertTextView(evtParam, evtCbId)
            "insertScrollView" -> coversManager.insertScrollView(evtParam, evtCbId)
            "removeImageView" -> coversManager.removeCover(evtParam, evtCbId, "removeImageView")
            "removeTextView" -> coversManager.removeCover(evtParam, evtCbId, "removeTextView")
            "removeScrollView" -> coversManager.removeCover(evtParam, evtCbId, "removeScrollView")
            "updateImageView" -> coversManager.updateCover(evtParam, evtCbId, "updateImageView")
            "updateTextView" -> coversManager.updateCover(evtParam, evtCbId, "updateTextView")
            "updateScrollView" -> coversManager.updateCover(evtParam, evtCbId, "updateScrollView")

            // animate
            "animateCoverView" -> coversManager.animateCover(evtParam, evtCbId)

            // native
            "showNativeView" -> mNativeView.showNativeView(evtParam.orEmpty(), evtCbId.orEmpty())
            "hideNativeView" -> mNativeView.hideNativeView(evtParam.orEmpty(), evtCbId.orEmpty())
            "updateNativeView" -> mNativeView.updateNativeView(evtParam.orEmpty(), evtCbId.orEmpty())

            // native
            "invokeNativeViewTask" -> {
                mNativeView.invokeNativeViewTask(evtParam.orEmpty(), evtCbId.orEmpty())
            }

            // camera
            "insertCamera" -> cameraLayout.openCameraWithPermission(evtParam, evtCbId)
            "updateCamera" -> cameraLayout.updateCamera(evtParam, evtCbId)

            // video
            "insertVideoPlayer" -> videoPlayerContainer.insert(evtParam, evtCbId)
            "operateVideoPlayer" -> videoPlayerContainer.operate(evtParam, evtCbId)
            "updateVideoPlayer" -> videoPlayerContainer.update(evtParam, evtCbId)
            "removeVideoPlayer" -> videoPlayerContainer.remove(evtParam, evtCbId)

            // html web view
            "insertHTMLWebView" -> {
                // optString returns an empty string when src is absent, and that is passed to
                // loadUrl as is.
                val url = param.optString("src")
                htmlWebLayout.loadUrl(url)
                disablePullRefresh()
                notifyPageEvent("insertHTMLWebView", evtParam)
            }
            "removeHTMLWebView" -> {
                // Only hides the layout; its web view and loaded page are kept.
                htmlWebLayout.visibility = View.GONE
            }
            "updateHTMLWebView" -> {
                val url = param.optString("src")
                htmlWebLayout.loadUrl(url)
            }

            else -> {}
        }
        // Reported for every event name, including ones no branch above handles.
        callback.onPagePublish(this, evtName, evtParam, evtCbId)
    }

    /**
     * Becoming visible is one of the triggers for injectPageHtml, whose own guards decide whether
     * anything is injected.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            injectPageHtml()
        }
    }

    /**
     * The page's owner receives every bridge event after the page handles it: onPublish reports
     * through onPageInvoke and onInvoke through onPagePublish.
     */
    interface PageCallback {
        fun onPageInvoke(container: PageLayout, event: String?, param: String?, viewIds: String?)

        fun onPagePublish(container: PageLayout, event: String?, param: String?, viewIds: String?)
    }

    /**
     * Only two states; ERROR is what isErrorStatus checks.
     */
    enum class PageStatus {
        NORMAL,
        ERROR,
    }
}
