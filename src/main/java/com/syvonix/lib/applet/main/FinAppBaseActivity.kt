/*
 * Hosts one applet in its own activity by reading its config and info from the launching intent as
 * JSON and publishing them into the process-wide FinAppState. It reports lifecycle events to an
 * AIDL service bound inside the same package. Every service call goes through invokeAidlServerApi,
 * which runs the call at once when connected, or otherwise queues it and binds. The
 * ServiceConnection replays that queue on connect and rebinds when the binder dies. Start, resume,
 * pause, stop and destroy are forwarded only while this instance is the one recorded in
 * FinAppState.finAppProcess. A broadcast receiver routes service callback events and per-applet
 * cookie changes into the activity.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.util.Log
import android.webkit.ValueCallback
import androidx.core.app.ActivityOptionsCompat
import app.api.CookieHelper
import app.api.check.ApiChecker
import app.applet.load.AvatarUpdater
import app.applet.load.FinAppState
import app.applet.load.TaskDescriptionUpdater
import app.aidl.router.AidlServerApi
import app.aidl.router.FinAppAidlServer
import app.aidl.router.FinAppCallback
import app.aidl.router.FinAppProcess
import app.aidl.router.FinAppProcessPool
import app.crash.CrashHandler2
import app.domain.DomainCertStore
import app.domain.DomainChecker
import app.image.BitmapLoadCallback
import app.image.DrawableLoadCallback
import app.image.ImageLoader
import app.task.HttpClientHolder
import app.storage.AppEnv
import app.storage.KeyValueDbHelper
import app.storage.LocalStorage
import app.util.clearTempDir
import app.util.hideKeyboard
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletLoadingLayout
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.google.gson.GsonBuilder

/**
 * Subclasses get download, info and subpackage results through the open on... hooks. The default
 * success hooks only call updateFinAppInfo, which republishes the info, rebuilds the domain and
 * API checkers and tells the service through updateApp.
 */
open class FinAppBaseActivity : BaseActivity() {
    companion object {
        const val TAG = "FinAppBaseActivity"

        /**
         * onCreate throws IllegalArgumentException when the config or info extra parses to null or
         * the appId is null or empty. A missing session id extra becomes an empty string.
         */
        const val EXTRA_FIN_APP_CONFIG = "finAppConfig"
        const val EXTRA_FIN_APP_INFO = "finAppInfo"
        const val EXTRA_IS_HOT_START = "isHotStart"
        const val EXTRA_HAS_DOWNLOADED_APPLET = "hasDownloadedApplet"
        const val EXTRA_IS_OPEN_NEW_VERSION_APP = "isOpenNewVersionApp"
        const val EXTRA_SESSION_ID = "sessionId"

        /**
         * Keys into activityTransitionAnim, read by moveTaskToFront and moveTaskToBack.
         */
        const val MAP_KEY_TO_FRONT_ENTER_ANIM = "toFrontEnterAnim"
        const val MAP_KEY_TO_FRONT_EXIT_ANIM = "toFrontExitAnim"
        const val MAP_KEY_TO_BACK_ENTER_ANIM = "toBackEnterAnim"
        const val MAP_KEY_TO_BACK_EXIT_ANIM = "toBackExitAnim"

        /**
         * The two cookie actions are registered with "." plus the appId appended, so appId "abc"
         * listens for "ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.abc". The callback action has no
         * suffix.
         */
        const val ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER = "ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER"
        const val ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE = "ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE"
        const val ACTION_SERVICE_SUBSCRIBE_COOKIE_SET = "ACTION_SERVICE_SUBSCRIBE_COOKIE_SET"
    }

    /**
     * Set to true only in onAppCreate's getSessionId check.
     */
    var mSessionIdInvalid = false //用于标识主进程被意外杀死后，保留在堆栈上的IBinder死亡前的主进程中的小程序界面已失效（sessionId已变更）

    /**
     * Compared in onAppCreate with the session id the service returns. onNewIntent replaces it.
     */
    lateinit var mSessionId: String

    lateinit var mFinAppConfig: FinAppConfig
    /**
     * Replaced only through updateFinAppInfo. mAppId and most getters read through it, so they
     * throw until onCreate has assigned it.
     */
    @Volatile lateinit var mFinAppInfo: FinAppInfo
    val mAppId: String
        get() = mFinAppInfo.appId

    val mGson = GsonBuilder().create()

    /**
     * Registered at the end of onCreate with broadcastPermission and unregistered in onDestroy.
     * The cookie branches build their action strings from mAppId when each broadcast arrives.
     */
    private val receiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            FinAppTrace.e(TAG, "action:${intent.action}")
            when(intent.action) {
                ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER -> { //service
                    val event = intent.getStringExtra("event")
                    val params = intent.getStringExtra("params")
                    // Forwarded with callbackId 0 and a null callback, so no reply can be sent
                    // back for these events.
                    serviceSubscribeCallbackHandler(event, params, 0, null)
                }
                "$ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.${mAppId}" -> {
                    val url = intent.getStringExtra("url")
                    // A missing url is passed on as an empty string.
                    CookieHelper().clearDomainCookies(url ?: "")
                }
                "$ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.${mAppId}" -> {
                    val url = intent.getStringExtra("url")
                    val cookie = intent.getStringExtra("cookie")
                    CookieHelper().setCookie(url ?: "", cookie ?: "")
                }
            }
        }
    }

    /**
     * Empty by default; subclasses supply the real handling.
     */
    open fun serviceSubscribeCallbackHandler(event: String?, params: String?, callbackId: Int, callback: ValueCallback<String>?) {

    }
    open fun webSubscribeCallbackHandler(event: String?, params: String?, callbackId: Int, callback: ValueCallback<String>?) {

    }
    /**
     * Default implementations only store the new info; the failure hooks do nothing.
     */
    open fun onDownloadAppletSuccess(finAppInfo: FinAppInfo, hasDownloadedApplet: Boolean) {
        updateFinAppInfo(finAppInfo)
    }

    open fun onDownloadAppletFailure(hasDownloadedApplet: Boolean) {

    }

    open fun onGetAppletInfoSuccess(finAppInfo: FinAppInfo, hasDownloadedApplet: Boolean, hasNewVersion: Boolean) {
        updateFinAppInfo(finAppInfo)
    }

    open fun onGetAppletInfoFailure(hasDownloadedApplet: Boolean, title: String, message: String) {

    }

    open fun onSubpackagesLoad(finAppInfo: FinAppInfo) {
        updateFinAppInfo(finAppInfo)
    }

    /**
     * Returns null unless a subclass supplies a snapshot.
     */
    open fun capturePicture(): Bitmap? {
        return null
    }

    /**
     * Assigned only in onServiceConnected. Code must check isServiceConnected, or use
     * isInitialized as onDestroy does, before touching it.
     */
    private lateinit var appAidlServer: FinAppAidlServer
    /**
     * Read by invokeAidlServerApi to choose between calling now and queuing.
     */
    private var isServiceConnected = false
    /**
     * Holds calls made while disconnected. onServiceConnected replays and clears it.
     */
    private var toBeInvokedAidlServerApis: ArrayList<AidlServerApi> = ArrayList()

    /**
     * Registered with the service on every connect and unregistered in onDestroy.
     */
    val callback: FinAppCallback = ActivityProcessCallback(this)

    protected val serviceConnection = object: ServiceConnection {
        // The steps run in a fixed order: store the proxy, link a death recipient, mark connected,
        // register the callback, then replay the queue.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            appAidlServer = FinAppAidlServer.Stub.asInterface(service)
            if (service != null) {
                try {
                    service.linkToDeath(object: IBinder.DeathRecipient {
                        override fun binderDied() {
                            // Unlinks before rebinding so the recipient is not left attached to
                            // the dead binder. When the config ties the applet to the main
                            // process, the activity is also finished through the pool.
                            service.unlinkToDeath(this, 0)
                            FinAppTrace.d(TAG, "binderDied, Binder remote service once again")
                            if (mFinAppConfig.isBindAppletWithMainProcess) {
                                FinAppTrace.d(TAG, "binderDied,kill process")
                                FinAppProcessPool.finishActivity(this@FinAppBaseActivity)
                            }
                            bindService()
                        }
                    }, 0)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            // Must be set before the replay below, or each replayed call would be queued again and
            // would trigger another bind.
            isServiceConnected = true
            try {
                // registerCallback registers the callback with the service; unregisterCallback in onDestroy
                // unregisters it.
                appAidlServer.registerCallback(callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            Log.d(TAG, "onServiceConnected toBeInvokedAidlServerApi : $toBeInvokedAidlServerApis")
            // Replayed calls run their lambdas now, so they read whatever mFinAppInfo and
            // mSessionId hold at connect time.
            toBeInvokedAidlServerApis.forEach {
                //注册/注销监听的接口不在连接后补调
                if (it.name != "registerListener" && it.name != "unregisterListener") 
                    invokeAidlServerApi(it.name, it.api)
            }
            // Cleared after the loop, so each queued call runs at most once.
            toBeInvokedAidlServerApis.clear()
        }
        // Only clears the flag. Later calls are queued and trigger a new bind.
        override fun onServiceDisconnected(name: ComponentName?) {
            isServiceConnected = false
            Log.d(TAG, "onServiceDisconnected")
        }
    }

    /**
     * Binds by the action "<packageName>.action.APP_AIDL_SERVER", limited to this package.
     * BIND_AUTO_CREATE starts the service if it is not running. Called from onCreate, on binder
     * death and on every queued call while disconnected.
     */
    private fun bindService() {
        Log.d(TAG, "bindService")
        Intent().setPackage(packageName).setAction("$packageName.action.APP_AIDL_SERVER").let { intent ->
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * apiName is used for logging, for the replay filter and for the "openRoom" case. Any
     * exception from the lambda is logged and swallowed, and its return value is discarded. For
     * example, "onAppPause" while disconnected is queued, a bind is issued, and the call runs
     * inside onServiceConnected.
     */
    fun invokeAidlServerApi(apiName: String, api: FinAppAidlServer.() -> Any?) {
        Log.d(TAG, "invokeAidlServerApi $apiName isServiceConnected : $isServiceConnected")
        if (isServiceConnected) {
            Log.d(TAG, "invokeAidlServerApi $apiName invoked")
            try {
                api(appAidlServer)
            } catch (e: Exception) {
                Log.e(TAG, "invokeAidlServerApi:$apiName", e)
            }
            // After an "openRoom" call the task moves to the background, even if the call threw.
            listOf("openRoom").apply {
                if (contains(apiName)) moveTaskToBack(true)
            }
        } else {
            toBeInvokedAidlServerApis.add(AidlServerApi(apiName, api))
            bindService()
        }
    }

    /**
     * The order matters. Parse and validate the extras, publish to the shared singletons, bind,
     * then record state before onAppCreate and the later service calls, which read mFinAppInfo and
     * FinAppState.finAppProcess.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CrashHandler2.setActivity(this)

        // Gson returns null for a null or empty string, so a missing extra ends in the exception
        // below.
        val finAppConfig = mGson.fromJson<FinAppConfig>(intent.getStringExtra(EXTRA_FIN_APP_CONFIG),
            FinAppConfig::class.java) ?: throw IllegalArgumentException("Invalid finAppConfig, start applet failed.")

        val finAppInfo = mGson.fromJson<FinAppInfo>(intent.getStringExtra(EXTRA_FIN_APP_INFO),
            FinAppInfo::class.java) ?: throw IllegalArgumentException("Invalid finAppInfo, start applet failed.")

        if (finAppInfo.appId.isNullOrEmpty()) {
            throw IllegalArgumentException("Invalid appId, start applet failed.")
        }

        FinAppProcessClient.appletProcessActivity = this
        HttpClientHolder.httpClient.setAppId(finAppInfo.appId)
        Log.d(TAG, "Applet [${finAppInfo.appId}] open")

        bindService()

        AppEnv.context = applicationContext
        AppEnv.appId = finAppInfo.appId

        mSessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: ""

        // A startTime of 0 marks the first open in this process. Later creates keep the original
        // open time and loaded flag.
        if (FinAppState.startTime == 0L) {
            val openTime = System.currentTimeMillis()
            Log.d("FinAppDataSource", "appOpenTime set $openTime")
            FinAppState.appOpenTime = openTime
            FinAppState.startTime = openTime
            FinAppState.loaded = false
        }

        mFinAppConfig = finAppConfig
        FinAppState.finAppConfig = finAppConfig

        // notify is false, so no updateApp call is made here; onAppCreate registers the process
        // instead.
        updateFinAppInfo(finAppInfo, false)

        // The let runs even when startParams is null, in which case both fields become null.
        // Otherwise launchParams receives a further deepCopy of the value stored in startParams.
        finAppInfo.startParams?.deepCopy().let {
            FinAppState.launchParams = it?.deepCopy()
            FinAppState.startParams = it
        }

        // Records this instance's activityName. The lifecycle forwarders compare against it, so
        // only the activity recorded here reports events.
        FinAppState.finAppProcess = FinAppProcess(
            android.os.Process.myPid(), taskId, activityName,
            mAppId, finAppInfo.appType ?: "", finAppInfo.appVersion ?: "", finAppInfo.md5 ?: "")

        FinAppState.initWebViewDataDirectory(this)

        setAppletLabelAndIcon()
        onAppCreate()

        // The result fills a shared DomainCertStore, creating it on first use. A null list from
        // getDomainCrts is stored as null.
        invokeAidlServerApi("getDomainCrts") {
            // The lambda returns null because invokeAidlServerApi discards the result.
            val domainCrts = getDomainCrts(mFinAppInfo.groupId)?.filterIsInstance<DomainCrt>()
            if (FinAppState.domainCertStore == null) {
                FinAppState.domainCertStore = DomainCertStore()
            }
            FinAppState.domainCertStore?.domainCrts = domainCrts
            null
        }

        // The block is empty, so activityTransitionAnim keeps its fixed zero values.
        invokeAidlServerApi("getActivityTransitionAnim") { }

        IntentFilter(ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER).apply {
            addAction("$ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.${mAppId}")
            addAction("$ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.${mAppId}")
            // The cookie actions use mAppId as it is at this point.
            registerReceiver(receiver, this, this@FinAppBaseActivity.broadcastPermission(), null)
        }

    }

    /**
     * 通知主进程，小程序相关逻辑执行完毕
     */
    private fun onAppCreate() {
        // When the config binds the applet to the main process and the service's session id
        // differs from mSessionId, the activity marks itself invalid and shows a non-cancelable
        // dialog. Confirming the dialog sends pause and then finishes the activity through the
        // pool. The dialog text falls back to a built-in message when killAppletProcessNotice is
        // null.
        invokeAidlServerApi("getSessionId") {
            val sessionId = getSessionId()
            FinAppTrace.d(TAG, "sessionId:$sessionId,mSessionId:$mSessionId, ${mSessionId == sessionId}")
            if (mFinAppConfig.isBindAppletWithMainProcess && sessionId != mSessionId) { //sessionId变更，说明主进程已销毁小程序进程
                mSessionIdInvalid = true
                FinAppTrace.d(TAG, "onAppCreate,different sessionId ,kill process")
                onAppletSessionInvalid(mAppId)
                AlertDialog.Builder(this@FinAppBaseActivity).setMessage(mFinAppConfig.killAppletProcessNotice ?: "APP已被关闭，小程序无法单独使用，请您重新打开APP再使用小程序。")
                    .setPositiveButton("确定") { _, _ ->
                        pause(mAppId)
                        FinAppProcessPool.finishActivity(this@FinAppBaseActivity)
                    }.setCancelable(false).show()
            }
        }

        Log.d(TAG, "onAppCreate : $mAppId, ${FinAppState.finAppProcess.activityName}, $activityName")
        // For example, after another activity in this process has replaced
        // FinAppState.finAppProcess, this older instance sends no register call.
        if (FinAppState.finAppProcess.activityName == activityName) {
            invokeAidlServerApi("onAppCreate") {
                // Builds a fresh FinAppProcess from the current fields, with null appType, version
                // and md5 sent as empty strings.
                register(FinAppProcess(
                    android.os.Process.myPid(), taskId, activityName,
                    mAppId, mFinAppInfo.appType ?: "", mFinAppInfo.appVersion ?: "", mFinAppInfo.md5 ?: ""))
            }
        }
    }

    /**
     * 通知主进程，小程序相关界面销毁
     */
    private fun onAppDestroy() {
        Log.d(TAG, "onAppDestroy : $mAppId, ${FinAppState.finAppProcess.activityName}, $activityName")
        // onDestroy calls this first, so the notification is issued before the service is unbound.
        if (FinAppState.finAppProcess.activityName == activityName) {
            invokeAidlServerApi("onAppDestroy") {
                onAppDestroy(FinAppProcess(
                    android.os.Process.myPid(), taskId, activityName,
                    mAppId, mFinAppInfo.appType ?: "", mFinAppInfo.appVersion ?: "", mFinAppInfo.md5 ?: ""))
            }
        }
    }

    /**
     * 通知主进程，小程序相关界面暂停(小程序后台)
     */
    private fun onAppPause() {
        Log.d(TAG, "onAppPause : $mAppId, ${FinAppState.finAppProcess.activityName}, $activityName")
        // Each lifecycle forwarder below applies the same activityName gate.
        if (FinAppState.finAppProcess.activityName == activityName) {
            invokeAidlServerApi("onAppPause") {
                pause(mAppId)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        onAppPause()
    }

    /**
     * 通知主进程，小程序相关界面恢复（小程序前台）
     */
    private fun onAppResume() {
        Log.d(TAG, "onAppResume : $mAppId, ${FinAppState.finAppProcess.activityName}, $activityName")
        if (FinAppState.finAppProcess.activityName == activityName) {
            invokeAidlServerApi("onAppResume") {
                onAppResume(mAppId)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        onAppResume()
    }

    /**
     * 通知主进程，小程序相关界面已打开
     */
    private fun onAppStart() {
        Log.d(TAG, "onAppStart : $mAppId, ${FinAppState.finAppProcess.activityName}, $activityName")
        if (FinAppState.finAppProcess.activityName == activityName) {
            invokeAidlServerApi("onAppStart") {
                open(mAppId)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        onAppStart()
    }

    /**
     * 通知主进程，小程序相关界面已关闭
     */
    private fun onAppStop() {
        Log.d(TAG, "onAppStop : $mAppId, ${FinAppState.finAppProcess.activityName}, $activityName")
        if (FinAppState.finAppProcess.activityName == activityName) {
            invokeAidlServerApi("onAppStop") {
                onAppStop(mAppId)
            }
        }
    }

    override fun onStop() {
        super.onStop()
        onAppStop()
    }

    /**
     * Read from the current mFinAppInfo each time; onDestroy and onNewIntent use it for
     * temp-directory cleanup.
     */
    val finAppletStoreName: String
        get() = finStoreConfig.storeName

    /**
     * Notifies the service, unregisters the callback, unbinds, removes the receiver, then clears
     * storage singletons and the temp directory.
     */
    override fun onDestroy() {
        onAppDestroy()
        super.onDestroy()

        // The isInitialized check covers an activity that never connected. The isBinderAlive check
        // avoids calling into a dead service.
        if (::appAidlServer.isInitialized && appAidlServer.asBinder().isBinderAlive) {
            try {
                // The callback is unregistered only when the service connected and its binder is
                // still alive.
                appAidlServer.unregisterCallback(callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        // unbindService is only called while the flag says connected.
        if (isServiceConnected) unbindService(serviceConnection)
        unregisterReceiver(receiver)

        LocalStorage.clearInstance()
        KeyValueDbHelper.closeDatabase()

        // The temp directory is cleared only when the current info has a frameworkVersion.
        mFinAppInfo.frameworkVersion?.let {
            clearTempDir(this, finAppletStoreName, it, mAppId)
        }
    }

    /**
     * mFinAppInfo must be assigned before parseCustomData, because parseFinStoreApp reads the JSON
     * from mFinAppInfo.info rather than from its argument.
     */
    private fun updateFinAppInfo(finAppInfo: FinAppInfo, notify: Boolean = true) {
        mFinAppInfo = finAppInfo
        FinAppState.finAppInfo = finAppInfo
        parseCustomData(finAppInfo.info)
        if (notify) {
            updateApp()
        }
    }

    /**
     * The applet counts as temporary when the parsed store app says so or when appType is
     * "temporary". For example, appType "temporary" with no store data gives DomainChecker(null,
     * true). When parsing fails, both checkers and menuInfo are built from nulls.
     */
    private fun parseCustomData(customData: Map<String, Any?>?) {
        val finStoreApp = parseFinStoreApp(customData)
        var isTemp = finStoreApp?.isTemp ?: false
        if (mFinAppInfo.appType == "temporary") {
            isTemp = true
        }
        FinAppState.domainChecker = DomainChecker(
            finStoreApp?.customData?.appRuntimeDomain, isTemp)
        FinAppState.apiChecker = ApiChecker(
            this, finStoreApp?.customData?.apiInfo)
        FinAppState.menuInfo = finStoreApp?.customData?.menuInfo
        FinAppState.preloadMenuImages(this, FinAppState.menuInfo)
    }

    /**
     * The argument is only tested for null. A missing or non-string "finStoreApp" entry gives an
     * empty string, which Gson turns into null. Malformed JSON is caught and also yields null.
     */
    private fun parseFinStoreApp(finAppInfo: Map<String, Any?>?): FinStoreApp? {
        var finStoreApp: FinStoreApp? = null
        if (null != finAppInfo) {
            val finStoreAppStr = getFinStoreApp()
            try {
                finStoreApp = mGson.fromJson(finStoreAppStr, FinStoreApp::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return finStoreApp
    }

    val finStoreConfig: FinStoreConfig
        get() = mFinAppInfo.finStoreConfig

    val frameworkVersion: String
        get() = mFinAppInfo.frameworkVersion

    /**
     * Returns "" when info is null, the key is absent or the value is not a String.
     */
    fun getFinStoreApp(): String {
        val finStoreApp = mFinAppInfo.info?.get("finStoreApp") as? String ?: ""
        return finStoreApp
    }

    /**
     * Config and info are replaced in separate try blocks, so bad info JSON still leaves a new
     * config applied. Blank or missing extras keep the current values.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) return
        setIntent(intent)
        try {
            val tempFinAppConfig = intent.getStringExtra(EXTRA_FIN_APP_CONFIG)
            if (tempFinAppConfig != null && tempFinAppConfig.isNotBlank()) {
                mFinAppConfig = mGson.fromJson<FinAppConfig>(tempFinAppConfig, FinAppConfig::class.java)
                FinAppState.finAppConfig = mFinAppConfig
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val fainAppInfo = intent.getStringExtra(EXTRA_FIN_APP_INFO)
            if (fainAppInfo != null && fainAppInfo.isNotBlank()) {
                val tempFinAppInfo = mGson.fromJson<FinAppInfo>(fainAppInfo, FinAppInfo::class.java)
                // For example, when the old info had frameworkVersion "x" and the new one has
                // none, the old temp directory is cleared now, since onDestroy only clears the one
                // for the current info.
                if (::mFinAppInfo.isInitialized && mFinAppInfo.frameworkVersion != null && tempFinAppInfo.frameworkVersion == null) {
                    clearTempDir(this, finAppletStoreName, mFinAppInfo.frameworkVersion, mAppId)
                }
                // notify defaults to true here, so the service receives updateApp with the new
                // info.
                updateFinAppInfo(tempFinAppInfo)
                mSessionId = intent.getStringExtra(EXTRA_SESSION_ID) ?: ""
                // Rebuilt so the lifecycle gate and later service calls use the new appId and
                // version.
                FinAppState.finAppProcess = FinAppProcess(
                    android.os.Process.myPid(), taskId, activityName,
                    mAppId, mFinAppInfo.appType ?: "", mFinAppInfo.appVersion ?: "", mFinAppInfo.md5 ?: "")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    open fun getCurrentWebViewURL(callback: ValueCallback<String>) {
    }

    /**
     * Sends the current process descriptor, with null fields sent as empty strings. updateApp
     * below builds the same descriptor.
     */
    internal fun syncApp() {
        invokeAidlServerApi("syncApp") {
            syncApp(FinAppProcess(
                android.os.Process.myPid(), taskId,
                activityName, mFinAppInfo.appId ?: "",
                mFinAppInfo.appType ?: "",
                mFinAppInfo.appVersion ?: "",
                mFinAppInfo.md5 ?: ""))
        }
    }

    private fun updateApp() {
        invokeAidlServerApi("updateApp") {
            update(FinAppProcess(
                android.os.Process.myPid(), taskId,
                activityName, mFinAppInfo.appId ?: "",
                mFinAppInfo.appType ?: "",
                mFinAppInfo.appVersion ?: "",
                mFinAppInfo.md5 ?: ""))
        }
    }

    /**
     * The enter and exit animation ids come from activityTransitionAnim, falling back to 0.
     * Nothing happens if the system service is not an ActivityManager.
     */
    fun moveTaskToFront() {
        FinAppTrace.d(TAG, "onMoveTaskToFront")
        (getSystemService(Activity.ACTIVITY_SERVICE) as? ActivityManager)?.moveTaskToFront(
            taskId,
            ActivityManager.MOVE_TASK_NO_USER_ACTION,
            ActivityOptionsCompat.makeCustomAnimation(this, activityTransitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM] ?: 0, activityTransitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM] ?: 0).toBundle())
    }

    open fun onNavigateBackApp(str: String?) {
        moveTaskToFront()
    }

    open val appId: String
        get() = mAppId

    /**
     * False when uiConfig is null.
     */
    fun isHideNavigationBarCloseButtonDuringLoading() =
        mFinAppConfig.uiConfig?.isHideTransitionCloseButton ?: false

    /**
     * The task moves back locally first; the service is notified afterwards, or once connected.
     */
    fun onNavigationBarCloseButtonClicked() {
        moveTaskToBack(true)
        invokeAidlServerApi("onNavigationBarCloseButtonClicked") {
            try {
                onNavigationBarCloseButtonClicked(mAppId)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    fun recordAppletUsage(appId: String) {
        invokeAidlServerApi("recordAppletUsage") {
            recordAppletUsage(appId)
        }
    }

    /**
     * The title is set at once. The avatar is loaded asynchronously and applied on the UI thread.
     * An empty URL skips loading, and a load failure leaves the layout without an icon.
     */
    fun setLoadingLayout(loadingLayout: FinAppletLoadingLayout) {
        loadingLayout.setTitle(mFinAppInfo.appTitle ?: "")
        val iconUrl = mFinAppInfo.appAvatar
        if (!iconUrl.isNullOrEmpty()) {
            ImageLoader.with(this@FinAppBaseActivity).load(
                iconUrl, object : DrawableLoadCallback {
                    override fun onLoadSuccess(drawable: Drawable) {
                        runOnUiThread(AvatarUpdater(loadingLayout, drawable))
                    }

                    override fun onLoadFailure() {

                    }
                }
            )
        }
    }

    /**
     * Returns toString() of this instance. It is the value compared by the lifecycle gate and sent
     * to the service.
     */
    val activityName: String
        get() = toString()

    /**
     * Every entry is 0, so moveTaskToFront and moveTaskToBack pass 0 for both animations.
     */
    private val activityTransitionAnim = mapOf(
        Pair(MAP_KEY_TO_FRONT_ENTER_ANIM, 0),
        Pair(MAP_KEY_TO_FRONT_EXIT_ANIM, 0),
        Pair(MAP_KEY_TO_BACK_ENTER_ANIM, 0),
        Pair(MAP_KEY_TO_BACK_EXIT_ANIM, 0)
    )

    /**
     * The keyboard is hidden before the task moves. The back transition is applied whatever super
     * returns.
     */
    override fun moveTaskToBack(nonRoot: Boolean): Boolean {
        hideKeyboard(this)
        return super.moveTaskToBack(nonRoot).also {
            overridePendingTransition(activityTransitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM] ?: 0,
                activityTransitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM] ?: 0)
        }
    }

    //Android 8.0 上透明或浮动的 Activity 不设置方向
    override fun setRequestedOrientation(requestedOrientation: Int) {
        // In the other branch, any Throwable from super is printed and swallowed, so a rejected
        // orientation never crashes the activity.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            FinAppTrace.d(TAG, "avoid calling setRequestedOrientation when Oreo.")
        } else {
            FinAppTrace.d("sdk int:${Build.VERSION.SDK_INT},isTranslucentOrFloating:${isTranslucentOrFloating()}")
            try {
                super.setRequestedOrientation(requestedOrientation)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    private fun fixOrientation(): Boolean {
        try {
            val field = Activity::class.java.getDeclaredField("mActivityInfo")
            field.isAccessible = true
            val o = field.get(this) as ActivityInfo
            o.screenOrientation = -1
            field.isAccessible = false
            return true
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Reads the internal Window styleable and the hidden ActivityInfo.isTranslucentOrFloating
     * through reflection. Any failure returns false, which lets setRequestedOrientation go ahead.
     */
    private fun isTranslucentOrFloating(): Boolean {
        var isTranslucentOrFloating = false
        try {
            val styleableRes =
                Class.forName("com.android.internal.R\$styleable").getField("Window")
                    .get(null) as IntArray
            val ta = this.obtainStyledAttributes(styleableRes) as TypedArray
            val m =
                ActivityInfo::class.java.getMethod("isTranslucentOrFloating", TypedArray::class.java)
            m.isAccessible = true
            isTranslucentOrFloating = m.invoke(null, ta) as Boolean
            m.isAccessible = false
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return isTranslucentOrFloating
    }

    /**
     * The title is applied right away. The avatar bitmap, when it loads, replaces the task
     * description on the UI thread through TaskDescriptionUpdater. On failure only the title
     * remains.
     */
    private fun setAppletLabelAndIcon() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //用于显示应用之前默认的名字和图标，5.0及其以上生效
            val appTitle = mFinAppInfo.appTitle ?: ""
            setTaskDescription(ActivityManager.TaskDescription(appTitle))
            ImageLoader.with(this).load(
                mFinAppInfo.appAvatar, object : BitmapLoadCallback {
                    override fun onLoadSuccess(bitmap: Bitmap) {
                        runOnUiThread(TaskDescriptionUpdater(this@FinAppBaseActivity, appTitle, bitmap))
                    }

                    override fun onLoadFailure() {

                    }
                }
            )
        }
    }

}
