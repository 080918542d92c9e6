/*
 * Forwards calls from this process to applet processes through a bound AIDL service, and holds
 * calls back until both the service and the target applet process are ready. Two queues keep calls
 * in order. pendingFinAppActions holds per-appId actions until onProcessAvailable reports that
 * app's process, and pendingFinAppAidlServiceMethods holds service calls until the connection
 * callback fires. The *ById methods pass through both queues, first waiting for the process and
 * then for the service. bindAidlService must run for the service queue ever to drain. startApplet
 * picks an activity class from FinAppProcessPool and chooses between a hot start and a fresh
 * launch.
 */
package app.aidl.router

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Build
import android.os.IBinder
import app.task.SchedulerUtil
import app.util.addFlagsIf
import app.util.addTaskFlags
import app.util.getProcessName
import app.util.startByIntent
import com.syvonix.lib.applet.anim.activityTransitionAnim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.google.gson.Gson
import java.util.concurrent.ConcurrentHashMap

object FinAppAidlRouter {

    /**
     * Actions keyed by appId that wait for that app's process; runPendingActions removes the whole
     * entry once it runs the actions.
     */
    val pendingFinAppActions by lazy {
        ConcurrentHashMap<String, MutableList<(FinAppProcess) -> Unit>>()
    }

    val pendingFinAppAidlServiceMethods by lazy { arrayListOf<() -> Unit>() }

    /**
     * Set only by the connection callbacks. After a disconnect it is false again, so new calls
     * queue until the next connect.
     */
    @Volatile
    private var serviceBound = false

    private val gSon by lazy { Gson() }

    /**
     * Assigned from the binder only when it is an AppletServiceBinder; otherwise it stays null and
     * every forwarded lambda's safe call does nothing.
     */
    var aidlService: FinAppAIDLService? = null

    /**
     * Like the other forwarding methods, this wraps the service call in a lambda for
     * invokeAidlServiceMethod. The string is used only in the trace log.
     */
    fun callInAppletProcess(
        finAppProcess: FinAppProcess,
        name: String,
        params: String?,
        apiCallback: ApiCallback.AidlCallbackStub?
    ) {
        invokeAidlServiceMethod("callInAppletProcess") {
            aidlService?.callInAppletProcess(finAppProcess, name, params, apiCallback)
        }
    }

    fun getCurrentWebViewUrl(
        finAppProcess: FinAppProcess,
        apiCallback: ApiCallback.AidlCallbackStub
    ) {
        invokeAidlServiceMethod("getCurrentWebViewURL") {
            aidlService?.getCurrentWebViewURL(finAppProcess, apiCallback)
        }
    }

    /**
     * The private notify methods need an already-resolved process. They are reached through the
     * matching *ById wrappers, which find that process first.
     */
    private fun notifyAppletInfoSuccess(
        finAppProcess: FinAppProcess,
        finAppInfo: String,
        hasDownloadedApplet: Boolean,
        hasNewVersion: Boolean
    ) {
        invokeAidlServiceMethod("onGetAppletInfoSuccess") {
            aidlService?.onGetAppletInfoSuccess(
                finAppProcess,
                finAppInfo,
                hasDownloadedApplet,
                hasNewVersion
            )
        }
    }

    private fun notifyAppletInfoFailure(
        finAppProcess: FinAppProcess,
        hasDownloadedApplet: Boolean,
        title: String,
        message: String
    ) {
        invokeAidlServiceMethod("onGetAppletInfoFailure") {
            aidlService?.onGetAppletInfoFailure(finAppProcess, hasDownloadedApplet, title, message)
        }
    }

    private fun notifyDownloadSuccess(
        finAppProcess: FinAppProcess,
        finAppInfo: String,
        hasDownloadedApplet: Boolean
    ) {
        invokeAidlServiceMethod("onDownloadAppletSuccess") {
            aidlService?.onDownloadAppletSuccess(finAppProcess, finAppInfo, hasDownloadedApplet)
        }
    }

    private fun notifyDownloadFailure(
        finAppProcess: FinAppProcess,
        hasDownloadedApplet: Boolean
    ) {
        invokeAidlServiceMethod("onDownloadAppletFailure") {
            aidlService?.onDownloadAppletFailure(finAppProcess, hasDownloadedApplet)
        }
    }

    private fun notifyNavigateBack(
        finAppProcess: FinAppProcess,
        result: String?
    ) {
        invokeAidlServiceMethod("onNavigateBackApp") {
            aidlService?.onNavigateBackApp(finAppProcess, result)
        }
    }

    /**
     * Called when an applet process reports in; it runs that appId's queued actions in the order
     * they were added.
     */
    fun onProcessAvailable(finAppProcess: FinAppProcess) {
        FinAppTrace.d("FinAppAIDLRouter", "onFinAppProcessAvailable $finAppProcess")
        runPendingActions(finAppProcess)
    }

    fun serviceSubscribeCallbackHandler(
        finAppProcess: FinAppProcess,
        event: String?,
        params: String?,
        webViewId: Int,
        apiCallback: ApiCallback.AidlCallbackStub
    ) {
        invokeAidlServiceMethod("serviceSubscribeCallbackHandler") {
            aidlService?.serviceSubscribeCallbackHandler(finAppProcess, event, params, webViewId, apiCallback)
        }
    }

    fun webSubscribeCallbackHandler(
        finAppProcess: FinAppProcess,
        event: String?,
        params: String?,
        webViewId: Int,
        apiCallback: ApiCallback.AidlCallbackStub
    ) {
        invokeAidlServiceMethod("webSubscribeCallbackHandler") {
            aidlService?.webSubscribeCallbackHandler(finAppProcess, event, params, webViewId, apiCallback)
        }
    }

    /**
     * Not tied to any applet process, so it waits only for the service binding.
     */
    fun syncDomainCrts(organId: String, domainCrts: List<DomainCrt>) {
        invokeAidlServiceMethod("syncDomainCrts") {
            aidlService?.syncDomainCrts(organId, domainCrts)
        }
    }

    /**
     * Goes straight to the pool without queuing, so it does not wait for the service or for
     * earlier queued calls.
     */
    fun releaseProcess(appId: String) {
        FinAppProcessPool.killFinAppProcess(appId)
    }

    fun releaseAllProcesses() {
        FinAppProcessPool.killAllFinAppProcesses()
    }

    /**
     * Resolves the service by this package plus the "$packageName.action.APP_AIDL_SERVER" action,
     * and asks the system to create it if needed.
     */
    fun bindAidlService(application: Application) {
        val packageName = application.packageName
        val aidlServiceIntent = Intent().setPackage(packageName)
            .setAction("$packageName.action.APP_AIDL_SERVER")
        application.bindService(aidlServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE)
        // The pool is synced locally first. The matching service call is then queued or run
        // through the same ordered path as every other call, so it goes out before any call made
        // later.
        FinAppProcessPool.syncFinAppProcesses(application)
        invokeAidlServiceMethod("syncFinAppProcesses", SyncFinAppProcesses)
    }

    /**
     * finAppConfig is dereferenced with !!, so it must be set before an applet is started.
     */
    fun startApplet(
        context: Context,
        appInfo: FinAppInfo,
        hasDownloadedApplet: Boolean,
        isOpenNewVersionApp: Boolean
    ) {
        val maxRunningApplet = FinAppClient.finAppConfig!!.let { it.maxRunningApplet }
        val finAppProcess = FinAppProcessPool.getFinAppProcess(appInfo.appId)
        // The process name of the recorded process id. Null or empty is treated as if no process
        // were bound.
        val userDir = if (null != finAppProcess) {
            getProcessName(context, finAppProcess.processId)
        } else {
            null
        }

        val className: String
        val isOpenNewVersionAppFinal: Boolean
        val isHotStart: Boolean
        // Cold path: take the next home activity slot, bounded by maxRunningApplet.
        if (null == finAppProcess || null == userDir || userDir.isEmpty()) {
            // 如果要启动的finapp没有绑定过进程，按顺序拿一个新的进程来启动
            isOpenNewVersionAppFinal = isOpenNewVersionApp
            isHotStart = false
            className = FinAppProcessPool.nextAppHomeName(maxRunningApplet)

            // 如果要打开的页面已经在任务堆栈
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
            ) {
                // Any existing task already showing that activity is finished and removed before
                // reuse. Without this the new applet could land in a stale task.
                FinAppProcessPool.getAppTaskByActivityName(context, className)
                    ?.finishAndRemoveTask()
            }
        } else {
            // 如果绑定过进程，就再复用这个进程
            // 取用户目录名的最后一位数字作为进程序号
            val engineIndex = userDir[userDir.length - 1].toString().toInt()
            className = FinAppProcessPool.getAppHomeName(engineIndex, maxRunningApplet)
            // Any explicit request, or any mismatch in type, version or md5, forces a fresh
            // launch. Only when all of them match is this a hot start into the running activity.
            if (isOpenNewVersionApp ||
                finAppProcess.appType != appInfo.appType ||
                finAppProcess.appVersion != appInfo.appVersion ||
                finAppProcess.appMd5 != appInfo.md5
            ) {
                // 如果要启动的applet是新版本，需要重新打开
                isOpenNewVersionAppFinal = true
                isHotStart = false
            } else {
                isOpenNewVersionAppFinal = false
                isHotStart = true
            }
        }

        // Config and app info travel as Gson JSON strings in the extras.
        val intent = Intent()
            .setClassName(context, className)
            .putExtra("finAppConfig", gSon.toJson(FinAppClient.finAppConfig))
            .putExtra("finAppInfo", gSon.toJson(appInfo))
            .putExtra("sessionId", FinAppClient.sessionId)
            .putExtra("hasDownloadedApplet", hasDownloadedApplet)
            .putExtra("isOpenNewVersionApp", isOpenNewVersionAppFinal)
            .putExtra("isHotStart", isHotStart)
        intent.addTaskFlags()
        // FLAG_ACTIVITY_CLEAR_TASK is added only when not a hot start, so a fresh launch wipes the
        // old task and a hot start keeps its state.
        intent.addFlagsIf(Intent.FLAG_ACTIVITY_CLEAR_TASK) {
            !isHotStart
        }
        intent.startByIntent(context)

        // The transition override applies only when the caller's context is an Activity.
        activityTransitionAnim.let {
            (context as? Activity)?.overridePendingTransition(
                it.enterAnim,
                it.exitAnim
            )
        }
    }

    @SuppressLint("CheckResult")
    fun notifyAppletInfoSuccessById(
        appId: String,
        appInfo: String,
        hasDownloadedApplet: Boolean,
        hasNewVersion: Boolean
    ) {
        // checkProcessAndRun either runs this now or queues it under appId until the process
        // becomes available.
        checkProcessAndRun(appId) {
            notifyAppletInfoSuccess(
                it,
                appInfo,
                hasDownloadedApplet,
                hasNewVersion
            )
        }
    }

    @SuppressLint("CheckResult")
    fun notifyAppletInfoFailureById(
        appId: String,
        hasDownloadedApplet: Boolean,
        title: String,
        message: String
    ) {
        checkProcessAndRun(appId) {
            notifyAppletInfoFailure(
                it,
                hasDownloadedApplet,
                title,
                message
            )
        }
    }

    @SuppressLint("CheckResult")
    fun notifyDownloadSuccessById(
        appId: String,
        finAppInfo: String,
        hasDownloadedApplet: Boolean
    ) {
        checkProcessAndRun(appId) {
            notifyDownloadSuccess(
                it,
                finAppInfo,
                hasDownloadedApplet
            )
        }
    }

    @SuppressLint("CheckResult")
    fun notifyDownloadFailureById(
        appId: String,
        hasDownloadedApplet: Boolean
    ) {
        checkProcessAndRun(appId) {
            notifyDownloadFailure(it, hasDownloadedApplet)
        }
    }

    @SuppressLint("CheckResult")
    fun notifyNavigateBackById(appId: String, result: String?) {
        checkProcessAndRun(appId) {
            notifyNavigateBack(it, result)
        }
    }

    fun routeSubpackagesLoadById(appId: String, finAppInfo: String) {
        checkProcessAndRun(appId) {
            routeSubpackagesLoad(it, finAppInfo)
        }
    }

    private fun routeSubpackagesLoad(finAppProcess: FinAppProcess, finAppInfo: String) {
        invokeAidlServiceMethod("onSubpackagesLoad") {
            aidlService?.onSubpackagesLoad(finAppProcess, finAppInfo)
        }
    }

    fun routeCloseApplet(finAppProcess: FinAppProcess) {
        invokeAidlServiceMethod("closeApplet") {
            aidlService?.closeApplet(finAppProcess)
        }
    }

    /**
     * Synchronized on this object like runPendingActions, so adding to a queue and draining it
     * cannot interleave. Take A and B queued before the process exists, and C arriving after the
     * pool knows the process but before onProcessAvailable has drained the list. C is appended, so
     * it runs after A and B instead of jumping ahead.
     */
    @Synchronized
    fun checkProcessAndRun(appId: String, action: (FinAppProcess) -> Unit) {
        val finAppProcess = FinAppProcessPool.getFinAppProcess(appId)
        FinAppTrace.d(
            "FinAppAIDLRouter",
            "checkFinAppProcessAndRunAction process is $finAppProcess"
        )
        val pendingActions = pendingFinAppActions[appId]
        if (null == finAppProcess) {
            // 如果要启动的finapp进程还未通知，放到当前队列等待
            if (null == pendingActions) {
                pendingFinAppActions[appId] = mutableListOf(action)
            } else {
                pendingActions.add(action)
            }
        } else {
            if (null == pendingActions || pendingActions.isEmpty()) {
                action(finAppProcess)
            } else {
                // 如果此时finapp进程已经通知了，但pendingActions还有
                // action没有执行，新的action放入pendingActions
                pendingActions.add(action)
            }
        }
    }

    /**
     * Unlike checkProcessAndRun, nothing is queued here. If the pool has no process yet, a
     * scheduled task on the main thread looks it up again and again.
     */
    fun checkProcessAndRunForSdkApi(
        appId: String,
        action: (FinAppProcess) -> Unit,
        noFinAppProcess: () -> Unit
    ) {
        // A var because the scheduled lambdas reassign it, and the completion lambda reads the
        // last lookup.
        var finAppProcess = FinAppProcessPool.getFinAppProcess(appId)
        FinAppTrace.d(
            "FinAppAIDLRouter",
            "checkFinAppProcessAndRunActionForSdkApi process is $finAppProcess"
        )
        if (null == finAppProcess) {
            SchedulerUtil.schedule(
                { _, executor ->
                    finAppProcess = FinAppProcessPool.getFinAppProcess(appId)
                    FinAppTrace.d(
                        "FinAppAIDLRouter",
                        "checkFinAppProcessAndRunActionForSdkApi the process is $finAppProcess"
                    )
                    // When found, the executor is shut down before the action runs, so the action
                    // fires once per successful lookup.
                    finAppProcess?.also {
                        executor.shutdown()
                        action(it)
                    }
                },
                {
                    // noFinAppProcess fires only if the final lookup is still null.
                    if (null == finAppProcess) {
                        noFinAppProcess()
                    }
                },
                100L,
                0L,
                100L,
                onMainThread = true
            )
        } else {
            action(finAppProcess!!)
        }
    }

    private val serviceConnection = object : ServiceConnection {

        // aidlService is set before the flush so the queued lambdas see the service when they run.
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            serviceBound = true
            FinAppTrace.d("FinAppAIDLRouter", "onServiceConnected")
            aidlService = (binder as? AppletServiceBinder)?.service
            flushPendingAidlMethods()
        }

        // aidlService is not cleared here; only the flag changes, which routes new calls into the
        // queue.
        override fun onServiceDisconnected(name: ComponentName?) {
            serviceBound = false
            FinAppTrace.d("FinAppAIDLRouter", "onServiceDisconnected")
        }
    }

    /**
     * A call runs directly only when the service is bound and nothing is waiting. Otherwise it is
     * appended so calls keep their order.
     */
    @Synchronized
    private fun invokeAidlServiceMethod(
        methodName: String,
        aidlServiceMethod: () -> Unit
    ) {
        FinAppTrace.d(
            "FinAppAIDLRouter",
            "invokeFinAppAidlServiceMethod $methodName, $serviceBound"
        )
        // 服务未绑定或仍有待执行的方法时先排队，保证调用顺序
        if (serviceBound) {
            if (pendingFinAppAidlServiceMethods.isEmpty()) {
                aidlServiceMethod()
            } else {
                pendingFinAppAidlServiceMethods.add(aidlServiceMethod)
            }
        } else {
            pendingFinAppAidlServiceMethods.add(aidlServiceMethod)
        }
    }

    @Synchronized
    private fun flushPendingAidlMethods() {
        pendingFinAppAidlServiceMethods.toList().also {
            pendingFinAppAidlServiceMethods.clear()
        }.forEach {
            it()
        }
    }

    @Synchronized
    private fun runPendingActions(finAppProcess: FinAppProcess) {
        val appId = finAppProcess.appId
        // The entry is removed before the actions run, so a new call for this appId made during
        // the loop runs at once instead of being queued behind the snapshot.
        pendingFinAppActions[appId]?.takeIf {
            it.isNotEmpty()
        }?.toList()?.also {
            pendingFinAppActions.remove(appId)
        }?.forEach {
            it(finAppProcess)
        }
    }

    /**
     * Forwarded the same way as the other service calls, waiting only for the service binding.
     */
    fun capturePicture(
        finAppProcess: FinAppProcess,
        bitmapCallback: BitmapProvider.BitmapCallback
    ) {
        invokeAidlServiceMethod("capturePicture") {
            aidlService?.capturePicture(finAppProcess, bitmapCallback)
        }
    }
}
