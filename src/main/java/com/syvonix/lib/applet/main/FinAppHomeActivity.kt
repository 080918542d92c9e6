/*
 * onCreate builds a root FrameLayout holding a loading layer and a navigation bar, and fetches the
 * registered native views through invokeAidlServerApi. It then installs a package manager and web
 * view pool on FinAppState and creates the AppLoadManager. AppLoadManager later calls initPage,
 * which slots the service view, measuring view and page container beneath the loading layer.
 * Results of fetching and downloading the applet arrive as overridden callbacks and reach
 * AppLoadManager as tasks run on the UI thread. Page events, back presses, configuration changes,
 * new intents and activity results are forwarded to PageManager or AppLoadManager.
 */
package com.syvonix.lib.applet.main

import android.app.AlertDialog
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.widget.FrameLayout
import android.widget.RelativeLayout
import app.aidl.router.ApiCallback
import app.api.check.ApiManager
import app.api.check.WebApisManager
import app.applet.load.AppLoadManager
import app.applet.load.FinAppState
import app.applet.load.MeasureManager
import app.applet.load.OwnerDualFlagTask
import app.applet.load.OwnerFlagTask
import app.applet.load.OwnerLifecycleTask
import app.applet.load.OwnerRefreshTask
import app.applet.load.PageManager
import app.chat.PageChangeListener
import app.chat.PageView
import app.page.view.htmlweb.FinPageWebViewPool
import app.pageframe.ServiceView
import app.pkg.unzip.PackageManager2
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletLoadingLayout
import com.syvonix.lib.applet.page.view.NavigationBar
import org.json.JSONObject

/**
 * 小程序页面的宿主 Activity，每个小程序进程 :FinApp<i> 对应一个 AppHome<i>
 */
open class FinAppHomeActivity : FinAppBaseActivity() {

    /**
     * The five subclasses add no behaviour; only their distinct class names differ, numbered 0 to
     * 4.
     */
    class AppHome0 : FinAppHomeActivity()
    class AppHome1 : FinAppHomeActivity()
    class AppHome2 : FinAppHomeActivity()
    class AppHome3 : FinAppHomeActivity()
    class AppHome4 : FinAppHomeActivity()

    /**
     * Nothing in this class assigns it. backToHomePage reads rootPath from it, so it must be set
     * first, or the lateinit access throws UninitializedPropertyAccessException.
     */
    lateinit var mAppConfig: AppConfig
    /**
     * Assigned in onCreate; every callback below that uses it relies on onCreate having run.
     */
    lateinit var mAppLoadManager: AppLoadManager
    /**
     * Null until initPage runs. Until then, page methods reach it through ?. calls and fall back
     * to null, false or a page count of 0.
     */
    var mPageManager: PageManager? = null
    var mMeasureManager: MeasureManager? = null

    /**
     * 宿主注册的 native view（type -> 类名）
     */
    var registerNativeViews: Map<String, String>? = null

    private lateinit var rootLayout: FrameLayout
    private lateinit var loadingLayout: FinAppletLoadingLayout
    private lateinit var navigationBar: NavigationBar

    val currentPage: PageView?
        get() = mPageManager?.getCurrentPage()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        rootLayout = FrameLayout(this)
        setContentView(rootLayout)

        loadingLayout = FinAppletLoadingLayout(this)
        setLoadingLayout(loadingLayout)
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The loading layer fills the screen, and the
        // bar, added after it, is drawn on top at its natural height.
        rootLayout.addView(loadingLayout, FrameLayout.LayoutParams(-1, -1))
        navigationBar = NavigationBar(this)
        navigationBar.updateButtonVisibility(false, !isHideNavigationBarCloseButtonDuringLoading())
        navigationBar.closeClickListener = View.OnClickListener { onNavigationBarCloseButtonClicked() }
        rootLayout.addView(navigationBar, FrameLayout.LayoutParams(-1, -2))

        // registerNativeViews stays null if the result is not a Map. The unchecked cast does not
        // check the types of the entries.
        invokeAidlServerApi("getRegisteredNativeViews") {
            @Suppress("UNCHECKED_CAST")
            registerNativeViews = getRegisteredNativeViews() as? Map<String, String>
        }

        // These replace whatever FinAppState held before. onDownloadAppletSuccess and
        // onSubpackagesLoad later write packages into this packageManager.
        FinAppState.packageManager = PackageManager2(this)
        FinAppState.webViewManager = FinPageWebViewPool(this)
        mAppLoadManager = AppLoadManager(this)
        recordTraceEvent("create")
        // Without the applet on disk the screen waits for the download result from the main
        // process (onDownloadAppletSuccess).
        if (intent.getBooleanExtra(EXTRA_HAS_DOWNLOADED_APPLET, false)) {
            mAppLoadManager.onAppInfoLoaded(mFinAppInfo)
        }
    }

    /**
     * 由 AppLoadManager.initApplet 调用，创建页面栈与测量用的视图
     */
    fun initPage(appConfig: AppConfig, webApisManager: WebApisManager, apisManager: ApiManager, appService: ServiceView) {
        FinAppTrace.d(TAG, "initPage")
        val measureManager = MeasureManager(this, appConfig)
        mMeasureManager = measureManager
        // Each view is inserted at index 0, so a later insert lands behind an earlier one. After
        // these two calls the service view is at the back, with the measuring layout just above
        // it.
        rootLayout.addView(measureManager.layout, 0, FrameLayout.LayoutParams(-1, -2))
        // The service web view stays behind the pages; it only has to be attached to run.
        rootLayout.addView(appService, 0, FrameLayout.LayoutParams(-1, -1))
        val pageManager = PageManager(this, appConfig, webApisManager, appService, mAppLoadManager)
        mPageManager = pageManager
        pageManager.container.addOnLayoutChangeListener(PageChangeListener(this, pageManager))
        // Before this insert the children are [service, measure, loading, navigation bar], so the
        // loading layer's index is 2. The page container goes in at 2, just below the loading
        // layer, which keeps covering the pages until hideLoadingLayout.
        rootLayout.addView(pageManager.container, rootLayout.indexOfChild(loadingLayout),
            FrameLayout.LayoutParams(-1, -1))
    }

    fun hideLoadingLayout() {
        // GONE rather than INVISIBLE, so the layer takes up no space and receives no touches.
        loadingLayout.visibility = View.GONE
    }

    fun hideNavigationBar() {
        navigationBar.visibility = View.GONE
    }

    fun setWindowBackgroundTransparent() {
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun recordTraceEvent(event: String) {
        invokeAidlServerApi("traceEvent") {
            // The time is read when the lambda runs, not when recordTraceEvent is called.
            traceEvent(mAppId, event, System.currentTimeMillis())
        }
    }

    fun onOpenAppletFailure(message: String?) {
        FinAppTrace.e(TAG, "onOpenAppletFailure : $message")
        // Posted to the UI thread so a failure can be reported from any thread. The dialog cannot
        // be cancelled, so its OK button, which acts like the close button, is the only way out.
        runOnUiThread {
            hideLoadingLayout()
            AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok) { _, _ -> onNavigationBarCloseButtonClicked() }
                .setCancelable(false).show()
        }
    }

    /**
     * hasDownloadedApplet: the applet was already downloaded; hasNewVersion: a newer version exists
     */
    override fun onGetAppletInfoSuccess(finAppInfo: FinAppInfo, hasDownloadedApplet: Boolean, hasNewVersion: Boolean) {
        super.onGetAppletInfoSuccess(finAppInfo, hasDownloadedApplet, hasNewVersion)
        // Each result reaches AppLoadManager as a task run on the UI thread, with the two flags
        // passed through unchanged.
        runOnUiThread(OwnerDualFlagTask(mAppLoadManager, hasDownloadedApplet, hasNewVersion))
    }

    override fun onGetAppletInfoFailure(hasDownloadedApplet: Boolean, title: String, message: String) {
        // With an applet already downloaded, a failed info fetch goes to AppLoadManager through
        // OwnerFlagTask with true; only without a downloaded applet does the failure dialog
        // appear.
        if (hasDownloadedApplet) {
            runOnUiThread(OwnerFlagTask(mAppLoadManager, true))
        } else {
            onOpenAppletFailure(message)
        }
    }

    /**
     * hasDownloadedApplet: the applet was already downloaded, so this download is an update
     */
    override fun onDownloadAppletSuccess(finAppInfo: FinAppInfo, hasDownloadedApplet: Boolean) {
        super.onDownloadAppletSuccess(finAppInfo, hasDownloadedApplet)
        // Packages are stored before the task is posted, so AppLoadManager sees the new list when
        // the task runs.
        FinAppState.packageManager.packages = finAppInfo.packages
        runOnUiThread(OwnerLifecycleTask(mAppLoadManager, hasDownloadedApplet))
    }

    override fun onDownloadAppletFailure(hasDownloadedApplet: Boolean) {
        runOnUiThread(OwnerRefreshTask(mAppLoadManager, hasDownloadedApplet))
    }

    /**
     * The store's notice that an applet made of subpackages is saved: its packages come later, by page, so the
     * applet starts now as a downloaded one does.
     */
    override fun onSubpackagesLoad(finAppInfo: FinAppInfo) {
        super.onSubpackagesLoad(finAppInfo)
        FinAppState.packageManager.packages = finAppInfo.packages
        // Passes false where onDownloadAppletSuccess passes hasDownloadedApplet.
        runOnUiThread(OwnerLifecycleTask(mAppLoadManager, false))
    }

    fun onPageEvent(event: String?, params: String?): Boolean {
        // Returns false while no page manager exists, so events sent before initPage count as
        // unhandled.
        return mPageManager?.onPageEvent(event, params) ?: false
    }

    /**
     * H5（web-view）发起的页面事件，结果通过 callback 返回
     */
    fun handleWebPageEvent(callback: ICallback, event: String?, params: String?) {
        // onFail covers both an event the page manager rejected and one sent before initPage.
        runOnUiThread {
            if (onPageEvent(event, params)) {
                callback.onSuccess(null)
            } else {
                callback.onFail()
            }
        }
    }

    fun subscribeHandler(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        // A null callback takes the plain notify path; otherwise the reply comes back through
        // callback, with viewId passed as the id.
        if (callback == null) {
            mAppLoadManager.notifyServiceSubscribeHandler(event, params, viewId)
        } else {
            mAppLoadManager.notifyServiceWithCallback(event, params, viewId, callback)
        }
    }

    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        mAppLoadManager.notifyServiceSubscribeHandler(event, params, viewId)
    }

    override fun serviceSubscribeCallbackHandler(event: String?, params: String?, callbackId: Int, callback: ValueCallback<String>?) {
        mAppLoadManager.notifyServiceWithCallback(event, params, callbackId, callback)
    }

    override fun webSubscribeCallbackHandler(event: String?, params: String?, callbackId: Int, callback: ValueCallback<String>?) {
        // Goes only to the current page; with no page, the callback is never called.
        currentPage?.callWebSubscribeCallback(event, params, callbackId, callback)
    }

    override fun getCurrentWebViewURL(callback: ValueCallback<String>) {
        val page = currentPage
        // With no page, url and userAgent are null, and JSONObject.put with a null value removes
        // the key, so the callback receives "{}".
        callback.onReceiveValue(JSONObject()
            .put("url", page?.htmlWebViewUrl)
            .put("userAgent", page?.htmlWebViewUserAgent)
            .toString())
    }

    override fun capturePicture(): Bitmap? {
        return currentPage?.captureSnapshot(false)
    }

    fun invokePage(webViewId: Int, action: PageView.() -> Unit) {
        mPageManager?.findPage(webViewId)?.action()
    }

    fun callInMainProcess(name: String, params: String?, callback: ApiCallback) {
        invokeAidlServerApi("callInMainProcess") {
            callInMainProcess(name, params, callback)
        }
    }

    fun setTabBarBadge(index: Int, text: String?) {
        currentPage?.setTabItemText(index, text)
    }

    fun getButtonContainer(): RelativeLayout? {
        return currentPage?.buttonContainer
    }

    fun canPageGoBack(): Boolean {
        // Needs at least two pages: a single page gives false, and a missing page manager counts
        // as 0.
        return (mPageManager?.pageCount() ?: 0) > 1
    }

    fun canGoBack(): Boolean {
        // Also true with a single page when that page's embedded web layout has history of its
        // own.
        return canPageGoBack() || currentPage?.hasHtmlWebLayoutHistory() == true
    }

    /**
     * 回到首页：关闭所有页面后重新打开根页面
     */
    fun backToHomePage() {
        // Sends reLaunch with {"url": rootPath}; before initPage this does nothing and returns
        // false.
        onPageEvent("reLaunch", JSONObject().put("url", mAppConfig.rootPath).toString())
    }

    override fun onBackPressed() {
        val page = currentPage
        // The cases are checked in order. With no page, or nothing to pop, the task moves to the
        // back and the activity is not finished. While the web layout is shown, this method does
        // nothing and super is not called.
        when {
            page == null -> moveTaskToBack(true)
            page.isHtmlWebLayoutShown -> Unit
            page.canNavigateBack() && canPageGoBack() -> onPageEvent("navigateBack", "{\"delta\":1}")
            else -> moveTaskToBack(true)
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The current page gets the new orientation. The measuring view resizes only once
        // AppLoadManager runs the block, using the service view it provides.
        currentPage?.onTabSelected(newConfig.orientation)
        mMeasureManager?.let { measureManager ->
            mAppLoadManager.runWhenReady({ measureManager.onResize(it.appService, newConfig.orientation) })
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // For a hot start, relaunch runs before dispatchIntent; every other intent is only
        // dispatched.
        if (intent?.getBooleanExtra(EXTRA_IS_HOT_START, false) == true) {
            mAppLoadManager.relaunch()
        }
        mAppLoadManager.dispatchIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mAppLoadManager.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // Recorded before super.onDestroy, while the activity is still being torn down and its
        // fields remain usable.
        mAppLoadManager.recordAppletClose()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "FinAppHomeActivity"
    }
}
