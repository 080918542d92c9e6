/*
 * AppLoadManager drives a mini-app's startup inside its host activity. initApplet builds the API
 * managers, the ServiceView and a lifecycle observer, then starts an asynchronous package sync.
 * loadService then either preloads packages or polls for service.html, and the service callbacks
 * onServiceStart and onServiceReady open the start page and flush any queued onServiceReadyDone
 * payload. openStartPage, startWithParams and buildStartParams turn the start parameters into a
 * JSON payload and page-open events. Most public entry points go through runWhenReady, so calls
 * made before initApplet are silently dropped. Timing and launch state are shared through
 * FinAppState fields such as appOpenTime, loaded and startParams.
 */
package app.applet.load

import android.content.Intent
import android.os.RemoteException
import android.util.Log
import android.webkit.ValueCallback
import app.log.Logger
import app.api.check.ApiManager
import app.api.check.WebApisManager
import app.lifecycle.LifecycleObserver
import app.lifecycle.LifecycleState
import app.chat.PageView
import app.pageframe.ServiceView
import app.async.doAsync
import app.download.AppSyncAction
import app.download.DownloadCallbacks
import app.download.SyncResultNotifier
import app.task.SchedulerUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.rest.model.Package
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.io.File
import java.util.concurrent.ScheduledExecutorService

/**
 * 负责加载小程序以及服务的初始化；
 */
class AppLoadManager(val activity: FinAppHomeActivity) : OnEventListener {
    /**
     * These are assigned only in initApplet. Reading them earlier throws
     * UninitializedPropertyAccessException, which is why most methods are wrapped in runWhenReady.
     */
    lateinit var apisManager: ApiManager
    lateinit var webApisManager: WebApisManager
    lateinit var appService: ServiceView
    /**
     * This reports whether initApplet has assigned appService, not whether the service has
     * finished loading; that is appService.serviceReady.
     */
    val isAppServiceAvailable: Boolean
        get() = this::appService.isInitialized
    
    /**
     * openStartPage stores the onServiceReadyDone JSON here when the service is not ready yet.
     * onServiceReady sends it and then sets this back to null, so it is delivered once.
     */
    private var pendingParams: String? = null
    /**
     * onServiceStart sets this flag. It lets onServiceReady skip opening the start page a second
     * time.
     */
    private var serviceStarted = false
    /**
     * loadService reads this flag to decide whether the sync has finished. It is volatile so that
     * a write made on another thread is visible here.
     */
    @Volatile
    var miniAppSynced = false
    /**
     * loadService sets this flag before scheduling the poller, so a repeated loadService call does
     * not start a second poller.
     */
    var serviceLoading = false
    private var lifecycleObserver: LifecycleObserver? = null
    /**
     * This holds the current poller. It is shut down before a new one is assigned, so only the
     * newest schedule stays live.
     */
    private var serviceTimer: ScheduledExecutorService? = null
    /**
     * The update manager is created on first access, for example in onLaunchCalled, and is reused
     * afterwards.
     */
    internal val appletUpdateManager: AppletUpdateManager by lazy {
        AppletUpdateManager(activity)
    }

    val finAppInfo: FinAppInfo
        get() = activity.mFinAppInfo
    val appConfig: AppConfig
        get() = activity.mAppConfig
    val frameworkVersion: String
        get() = activity.frameworkVersion
    /**
     * The !! throws NullPointerException if the activity's mPageManager is still null.
     */
    val pageManager: PageManager
        get() = activity.mPageManager!!

    /**
     * 以热启动方式重新打开起始页，服务未就绪时先加载服务
     */
    fun relaunch() {
        // This does nothing before initApplet. After it, the start page is reopened and the launch
        // timing is reset.
        runWhenReady({ self ->
            self.pageManager.openStartPage(true)
            val currentTimeMillis = System.currentTimeMillis()
            // appOpenTime is set only if it is 0, and recordAppletClose resets it to 0 after
            // reporting, so it marks the first open since the last close report.
            if (FinAppState.appOpenTime == 0L) {
                Log.d("FinAppDataSource", "appOpenTime set " + currentTimeMillis)
                FinAppState.appOpenTime = currentTimeMillis
            }
            // launchTime is refreshed on every relaunch. Resetting loaded lets the
            // DOMContentLoaded check in notifyServiceSubscribeHandler report a display again.
            FinAppState.launchTime = currentTimeMillis
            FinAppState.loaded = false
            // A ready service takes the hot-start route through startWithParams; otherwise the
            // service is loaded first.
            if (self.appService.serviceReady) {
                self.openStartPage(true)
            } else {
                self.loadService()
            }
        })
    }

    /**
     * 加载服务（Service）
     * 主要完成了以下功能：
     * - 检查服务是否已就绪
     * - 验证 service.html 是否存在
     * - 启动服务加载的轮询
     */
    fun loadService() {
        // The branches are checked in order: service already ready, then packages present
        // (preload), then sync finished (look for service.html), otherwise wait for the sync.
        runWhenReady({ self ->
            if(self.appService.serviceReady) {
                FinAppTrace.d("AppLoadManager", "loadService() isServiceReady")
            } else if(FinAppState.packageManager.hasPackages()) {
                self.appService.preLoadService()
            } else if(self.miniAppSynced){
                val file = File(self.appConfig.getMiniAppSourcePath(self.activity), "service.html")
                if ( file.exists() ) {
                    if(self.serviceLoading) {
                        FinAppTrace.d("AppLoadManager", "loadService() service is loading")
                    } else {
                        self.serviceLoading = true // 防止重复加载！
                        self.serviceTimer?.shutdown()
                        // The poller and the timeout task are scheduled to run on the main thread.
                        self.serviceTimer = SchedulerUtil.schedule(ServiceLoadPoller(self), ServiceTimeoutTask(self), 10L, 0, 5000L, onMainThread = true)
                    }
                } else {
                    FinAppTrace.d("AppLoadManager", "loadService() service.html not found")
                    // A sync that finished but produced no service.html is reported as an open
                    // failure.
                    self.activity.onOpenAppletFailure("service.html not found, 请检查代码包是否已编译")
                }
            } else {
                FinAppTrace.d("AppLoadManager", "loadService() syncMiniApp not finished")
            }
        })
    }

    /**
     * 在 onAppInfoLoaded(...) 方法中调用
     */
    fun initApplet() {
        FinAppTrace.d("AppLoadManager", "onCreate")
        // This must run first, because the appConfig getter reads activity.mAppConfig and every
        // manager built below receives it.
        activity.mAppConfig = AppConfig(this.finAppInfo.appId, this.activity.finAppletStoreName, this.activity.frameworkVersion)
        FinAppState.appConfig = this.activity.mAppConfig
        this.apisManager = ApiManager(activity, this, this.appConfig)
        apisManager.onCreate()
        this.webApisManager = WebApisManager(activity, this, this.appConfig)
        webApisManager.onCreate()
        // Once this is assigned, runWhenReady starts running its actions.
        this.appService = ServiceView(activity, this, this.apisManager)
        run {
            // The observer instance is created once and reused, but it is registered again on
            // every call to initApplet.
            if (this.lifecycleObserver == null) {
                this.lifecycleObserver = AppLifecycleObserver(this)
            }
            // 添加一个生命周期观察器 AppLifecycleObserver
            this.activity.lifecycleRegistry.addObserver(this.lifecycleObserver!!)
            FinAppTrace.d("AppLoadManager", "sync app")
            // This intent flag defaults to false when absent and is handed to the sync action.
            val isOpenNewVersionApp = activity.intent.getBooleanExtra("isOpenNewVersionApp", false)
            this.activity.recordTraceEvent("unzip")
            // 同步小程序
            val action = AppSyncAction(this.finAppInfo, SyncResultNotifier(activity, OwnerCallback(this)), isOpenNewVersionApp, this.activity)
            // The sync runs asynchronously. Its result returns through SyncResultNotifier wrapping
            // OwnerCallback(this).
            DownloadCallbacks().doAsync(task = action)
        }
        // The page layer is set up after appService exists, because it receives that instance.
        this.activity.initPage(this.appConfig, this.webApisManager, this.apisManager, this.appService)
    }

    fun pauseApis() {
        runWhenReady({ self ->
            self.apisManager.onPause()
            self.webApisManager.onPause()
        })
    }

    /**
     * The current page's navigation bar is redrawn before both managers are resumed.
     */
    fun refreshApis() {
        runWhenReady({ self ->
            val pageView = self.pageManager.getCurrentPage()
            if(pageView != null) {
                pageView.refreshNavigationBar(pageView.pagePath)
            }
            self.apisManager.onResume()
            self.webApisManager.onResume()
        })
    }

    /**
     * 在 onAppInfoLoaded(...) 方法中调用
     */
    fun enterForegroundEmpty() {
        // This sends an empty JSON object as the foreground payload.
        onEnterForeground("{}")
    }

    fun enterBackground() {
        // The background notification is dropped if initApplet has not run.
        runWhenReady(BackgroundNotifier)
    }

    /**
     * 仅在 release 版本中上报小程序关闭事件
     */
    fun recordAppletClose() {
        Logger.log("recordEvent ", FinAppState.finAppInfo.appType, "FinAppDataSource")
        // Close events are reported only when appType is exactly "release".
        if("release" == FinAppState.finAppInfo.appType) {
            activity.invokeAidlServerApi("recordAppletCloseEvent") {
                try {
                    val currentTimeMillis = System.currentTimeMillis()
                    // appOpenTime from FinAppState goes out together with the same current
                    // timestamp, which is used in two argument positions.
                    recordAppletCloseEvent(
                        finAppInfo.appId,
                        finAppInfo.appVersion,
                        finAppInfo.sequence,
                        finAppInfo.isGrayVersion,
                        activity.frameworkVersion,
                        finAppInfo.groupId,
                        activity.finStoreConfig.apiServer,
                        currentTimeMillis,
                        FinAppState.appOpenTime,
                        currentTimeMillis,
                        activity.currentPage?.pagePath
                    )
                    Log.d("FinAppDataSource", "appOpenTime set " + 0L)
                    // appOpenTime is cleared only after the call returns. If it throws, the catch
                    // skips this line and the old open time stays set.
                    FinAppState.appOpenTime = 0L
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The lambda yields null as its result.
                null
            }
        }
    }

    override fun notifyPageSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        // contentToString renders a null viewIds as "null" in the trace.
        FinAppTrace.d("AppLoadManager", String.format("notifyPageSubscribeHandler(%s, %s, %s)", viewIds.contentToString(), event, params))
        pageManager.dispatchSubscribeToPages(event, params, viewIds)
    }

    override fun notifyServiceLoadPackageJs(packages: MutableList<Package>) {
        this.appService.loadPackageJs(packages)
    }

    override fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        // Besides forwarding every event to the service, this detects a cold-start display. On
        // DOMContentLoaded, while loaded is false, the target URL is the start pageURL or, if that
        // is null or blank, rootPath, with one leading "/" removed. For example, "/pages/a"
        // becomes "pages/a", and a page with path "pages/a.html" contains it, so cold_start is
        // reported. onPageDisplay then sets loaded, so this fires at most once until something
        // resets it.
        runWhenReady({
            FinAppTrace.d("AppLoadManager", String.format("notifyServiceSubscribeHandler('%s', %s, %s)", event, params, viewId))
            it.appService.subscribeHandler2(event,params, viewId)
            if ("DOMContentLoaded" == event) {
                FinAppTrace.d("AppLoadManager", "DOMContentLoaded")
                if (!FinAppState.loaded) {
                    val pageView: PageView? = it.pageManager.findPage(viewId)
                    if (pageView != null) {
                        var pageURL = if (FinAppState.startParams == null) {
                            it.appConfig.rootPath
                        } else {
                            val param = FinAppState.startParams
                            // The null case of startParams was already handled by the branch
                            // above.
                            if (param!!.pageURL.isNullOrBlank()) {
                                it.appConfig.rootPath
                            } else {
                                param.pageURL
                            }
                        }
                        pageURL = if (pageURL.startsWith("/")) {
                            pageURL.substring(1)
                        }else{
                            pageURL
                        }
                        val pagePath = pageView.pagePath
                        if (pagePath != null) {
                            // This is a substring match, not an equality check.
                            if (pagePath.contains(pageURL)) {
                                it.onPageDisplay("cold_start", pagePath)
                            }
                        }
                    }
                }
            }
        })
    }

    override fun notifyWebSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        FinAppTrace.d("AppLoadManager", String.format("notifyWebSubscribeHandler(%s, %s, %s)", viewIds.contentToString(), event, params))
        pageManager.dispatchWebSubscribe(event, params, viewIds)
    }

    override fun onApplyUpdate() {
        // The applet restart is requested over AIDL, with MoveToBackAction as the callback.
        activity.invokeAidlServerApi("restartApplet", MoveToBackAction(this))
    }

    override fun onGetPackageFailed(errMsg: String?, packages: Package?) {
        Logger.log("onPackageUnavailable ", errMsg, "AppLoadManager")
        // The failure message shown comes from a string resource; errMsg is only logged.
        activity.onOpenAppletFailure(this.activity.getString(R.string.fin_applet_get_package_failed))
    }
    
    override fun onLaunchCalled() {
        FinAppTrace.d("AppLoadManager", "onLaunchCalled()")
        // On the UI thread, the pending update is flagged and any stored status is replayed.
        // remove both reads and deletes each key, so each stored status is delivered at most once.
        activity.runOnUiThread {
            val appletUpdateManager1 = appletUpdateManager
            appletUpdateManager1.hasPendingUpdate = true
            val hasNewVersion = appletUpdateManager1.appletUpdateStatus.remove("hasNewVersion") as Boolean?
            if(hasNewVersion != null) {
                appletUpdateManager1.notifyCheckForUpdate(hasNewVersion)
            }
            val updateSuccess = appletUpdateManager1.appletUpdateStatus.remove("updateSuccess") as Boolean?
            if(updateSuccess != null) {
                appletUpdateManager1.notifyUpdateReady(updateSuccess)
            }
        }
    }

    override fun onPageEvent(event: String?, params: String?): Boolean {
        return activity.onPageEvent(event, params)
    }

    override fun onServiceLoading() {
        FinAppTrace.d("AppLoadManager", "onServiceLoading()")
        // The !! throws if the activity's mMeasureManager is null.
        activity.mMeasureManager!!.syncSystemInfo(appService)
    }

    override fun onServiceReady() {
        FinAppTrace.d("AppLoadManager", "onServiceReady()")
        this.activity.recordTraceEvent("service_ready")
        // The window background is made transparent only when the app is not in float model.
        if(!FinAppState.finAppConfig.isFloatModel) {
            this.activity.setWindowBackgroundTransparent()
        }
        // If onServiceStart already opened the start page, it is not opened again here.
        if(!serviceStarted) {
            activity.hideLoadingLayout()
            activity.hideNavigationBar()
            openStartPage(false)
        }
        val params = pendingParams
        if(params != null) {
            this.notifyServiceSubscribeHandler("onServiceReadyDone", params, 0)
            pendingParams = null
        }
        val pages = this.pageManager
        // Each child of the container is cast to PageView and flushes its queued events; a child
        // of any other type would throw ClassCastException.
        val count = pages.pageCount()
        // 派发各页面中挂起的事件
        if(count >= 1) {
            for (index in 0 until count) {
                val childView: PageView = pages.container.getChildAt(index) as PageView
                childView.dispatchPendingEvent()
            }
        }
    }

    override fun onServiceStart() {
        FinAppTrace.d("AppLoadManager", "onServiceStart()")
        // The flag is set before opening the start page, so a later onServiceReady skips opening
        // it.
        this.serviceStarted = true
        this.activity.hideLoadingLayout()
        this.activity.hideNavigationBar()
        this.openStartPage(false)
    }

    fun openRootPage() {
        pageManager.openPage(pageManager.appConfig.rootPath, this)
    }

    /**
     * 仅在 release 版本中上报小程序启动失败事件
     */
    fun recordStartFailure(desc: String?) {
        Logger.log("recordEvent ", FinAppState.finAppInfo.appType, "FinAppDataSource")
        if("release" == FinAppState.finAppInfo.appType) {
            //启动失败
            this.activity.invokeAidlServerApi("recordAppletStartFailEvent") {
                try {
                    // Only RemoteException is caught here; any other exception leaves the lambda.
                    recordAppletStartFailEvent(
                        finAppInfo.appId,
                        finAppInfo.appVersion,
                        finAppInfo.sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion,
                        finAppInfo.groupId,
                        activity.finStoreConfig.apiServer,
                        desc,
                        System.currentTimeMillis()
                    )
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    fun onAppInfoLoaded(finAppInfo: FinAppInfo){
        //更新包信息
        FinAppState.packageManager.packages = finAppInfo.packages;

        activity.runOnUiThread {
            // Initialization happens only on the first call; later calls just refresh the package
            // list.
            if (!this::appService.isInitialized) {
                //初始化小程序
                this.initApplet()
                //与应用同步前后台
                if(activity.lifecycleRegistry.currentState.isAtLeast(LifecycleState.STARTED)) {
                    enterForegroundEmpty()
                }
                if(activity.lifecycleRegistry.currentState.isAtLeast(LifecycleState.RESUMED)) {
                    refreshApis()
                }     
            }
        }
    }

    /**
     * appService 已初始化时执行 action，否则执行 onNotReady
     */
    fun runWhenReady(action: (AppLoadManager) -> Unit, onNotReady: (() -> Unit)? = null ) {
        // The action receives this manager. Without initialization, only onNotReady runs, and when
        // it is null nothing happens.
        if(this::appService.isInitialized){
            action(this)
        } else {
           onNotReady?.invoke()
        }
    }

    fun dispatchIntent(intent: Intent?) {
        runWhenReady({
            it.apisManager.onNewIntent(intent)
            it.webApisManager.onNewIntent(intent)
        })
    }

    fun onPageDisplay(event: String?,url: String?){
        // Marking loaded stops further cold-start detection in notifyServiceSubscribeHandler.
        FinAppState.loadTime = System.currentTimeMillis()
        FinAppState.loaded = true
        activity.recordTraceEvent("display")
        val action = LaunchEventAction(this,event,url)
        Logger.log("recordEvent ", FinAppState.finAppInfo.appType, "FinAppDataSource")
        // The launch event action is always built, but it is invoked only for release apps.
        if("release" == FinAppState.finAppInfo.appType){
            //小程序准备完毕
            action()
        }
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent? ) {
        runWhenReady( ActivityResultDispatcher(requestCode,resultCode,data))
    }

    /**
     * force 为 true 时按启动参数处理热启动；
     * 否则保存启动参数并通过 onServiceReadyDone 通知服务（服务未就绪时先暂存）
     */
    fun openStartPage(force: Boolean) {
        // Given force, startWithParams decides between a hot start and a new start. Otherwise the
        // parameters are stored and a payload is sent or queued in pendingParams.
        val startParams = finAppInfo.startParams
        if(force) {
            startWithParams(startParams)
        } else {
            if(startParams == null) {
                FinAppState.launchParams = null
                FinAppState.startParams = null
            } else {
                // Two deep copies are stored, so launchParams and startParams in FinAppState are
                // separate objects from finAppInfo's and from each other.
                val deepCopy = startParams.deepCopy()
                FinAppState.launchParams = deepCopy?.deepCopy()
                FinAppState.startParams = deepCopy
            }

            // Without start parameters, the root page opens and "{}" is the payload. With them,
            // buildStartParams may still return an empty object, which is then serialized to "{}"
            // too.
            val entries: JsonElement? = if(startParams == null) {
                openRootPage()
                null
            } else {
                buildStartParams(startParams.pageURL, startParams.launchParams, startParams.referrerInfo, false)
            }
            if(entries == null) {
                if(appService.serviceReady) {
                    notifyServiceSubscribeHandler("onServiceReadyDone", "{}", 0)
                } else {
                    pendingParams = "{}"
                }
            } else {
                val json = entries.toString()
                if(appService.serviceReady) {
                    notifyServiceSubscribeHandler("onServiceReadyDone", json, 0)
                } else {
                    pendingParams = json
                }
            }
        }
    }

    /**
     * 启动参数逻辑
     */
    fun startWithParams(params: FinAppInfo.StartParams?) {
        val pageURL = params?.pageURL
        val launchParams = params?.launchParams
        val referrerInfo = params?.referrerInfo
        // This new-start path is deferred and runs only if none of the hot-start branches below
        // returns.
        val processWhenNewStart = {
            val deepCopy = params?.deepCopy()
            FinAppState.launchParams = deepCopy?.deepCopy()
            FinAppState.startParams = deepCopy
            val json = buildStartParams(pageURL, launchParams, referrerInfo, true)
            if(json.entrySet().size > 0) {
                notifyServiceSubscribeHandler("onServiceReadyDone", json.toString(), 0)
            }
        }
        val currentPage = pageManager.getCurrentPage()
        // A hot start is possible only when the current page's WebView is ready; otherwise a new
        // start always follows.
        if(currentPage != null && currentPage.isWebViewReady){
            if (params == null) {
                onPageDisplay("hot_start",null)
                pageManager.openStartPage(false)
                return
            }else if((pageURL.isNullOrBlank() && launchParams.isNullOrBlank() && (referrerInfo?.entrySet()?.size ?: 0) == 0) ) {
                onPageDisplay("hot_start",null)
                pageManager.openStartPage(false)
                return
            }else if(params == FinAppState.startParams) {
                FinAppTrace.d("AppLoadManager", "startParams have not changed!")
                if ( pageURL.isNullOrBlank() ) {
                    FinAppTrace.d("AppLoadManager", "startParams have not changed and page paths are null or blank!")
                    onPageDisplay("hot_start",pageURL)
                    pageManager.openStartPage(false)
                    return
                } else if(currentPage.pagePath?.removeSuffix(".html") == pageURL.removeSuffix(".html")) {
                    FinAppTrace.d("AppLoadManager", "startParams have not changed and page paths are same!")
                    onPageDisplay("hot_start",pageURL)
                    pageManager.openStartPage(false)
                    return
                }
            }
        }
        processWhenNewStart()
    }

    /**
     * pageURL 如果以 / 开头则去掉，如果不以 .html 结尾就拼上 .html，并去掉 .html
     * 如果是 tabBar 的 Page 会通过 onPageEvent("switchTab", ...) 交给 Activity 进行处理
     */
    private fun buildStartParams(pageUrl: String?, launchParams: String?, referrerInfo: JsonObject?, isReLaunch: Boolean): JsonObject {
        // For example, pageUrl "/pages/b" with launchParams "id=3&x=&=y&flag" gives path
        // "pages/b", an event URL "pages/b.html" and query {"id":"3"}. The pairs "x=", "=y" and
        // "flag" fail the index check.
        val jsonObject = JsonObject()
        // A blank URL opens the root page and adds no "path" property.
        if (pageUrl.isNullOrBlank()) {
            pageManager.openPage(pageManager.appConfig.rootPath, this)
        } else {
            var url = if (pageUrl.startsWith("/")) {
                pageUrl.substring(1)
            } else {
                pageUrl
            }
            url = if (url.endsWith(".html")) {
                url
            } else {
                "$url.html"
            }
            jsonObject.addProperty("path", url.removeSuffix(".html"))
            val jsonObject2 = JsonObject()
            jsonObject2.addProperty("url", url)
            // A tab page always gets switchTab, even when isReLaunch is true.
            if (appConfig.isTabPage(url)) {
                activity.onPageEvent("switchTab", jsonObject2.toString())
            } else if (isReLaunch) {
                activity.onPageEvent("reLaunch", jsonObject2.toString())
            } else {
                activity.onPageEvent("appLaunch", jsonObject2.toString())
            }
            // The back-to-home control is shown unless the target is the root path.
            appConfig.isShowBackToHomePage = !appConfig.isRootPath(url)
        }
        if((launchParams != null) && launchParams.isNotBlank()) {
            var jsonObject2 = JsonObject()
            for (_param in launchParams.split("&")) {
                // Only the first "=" splits a pair, so "a=b=c" becomes key "a" with value "b=c".
                // Pairs with an empty key or empty value are skipped.
                var index = _param.indexOf("=")
                if (index > 0 && index < _param.length - 1) {
                    val key = _param.substring(0, index)
                    val value = _param.substring(index + 1)
                    jsonObject2.addProperty(key,value)
                }
            }
            jsonObject.add("query", jsonObject2)
        }
        if (referrerInfo != null) {
            jsonObject.add("referrerInfo", referrerInfo)
        }
        return jsonObject
    }

    fun onEnterForeground(param: String?) {
        // The event goes to the current WebView only when initialized, but appOpenTime below is
        // set in either case.
        runWhenReady({
            it.appService.subscribeHandler2("onAppEnterForeground", param, it.pageManager.currentWebViewId())
        })
        if(FinAppState.appOpenTime == 0L){
            val startTime = System.currentTimeMillis()
            Log.d("FinAppDataSource", "appOpenTime set " + startTime)
            FinAppState.appOpenTime = startTime
        }
    }

    /**
     * If appService is not initialized, callback is never called.
     */
    fun notifyServiceWithCallback(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        runWhenReady({
            it.appService.subscribeHandlerWithCallback(event, params, viewId, callback)
        })
    }

    fun onNetworkChange(isConnected: Boolean, networkType: String) {
        runWhenReady({
            // This sends a payload such as {"isConnected":true,"networkType":"wifi"} to the
            // current WebView.
            val jsonObject = JsonObject()
            jsonObject.addProperty("isConnected", isConnected)
            jsonObject.addProperty("networkType", networkType)
            it.appService.subscribeHandler2("onNetworkStatusChange", jsonObject.toString(), it.pageManager.currentWebViewId())
        })
    }
}
