/*
 * A bound service that relays calls to FinAppCallback objects registered through registerCallback,
 * which is how they become reachable. onBind hands out an AppletServiceBinder wrapping this
 * instance. Every dispatch method funnels into forEachCallback, which walks the RemoteCallbackList
 * under its lock. It invokes the action either on every callback or only on those whose pid
 * matches the given process. If a broadcast throws, the whole broadcast is run once more on the
 * AsyncTask thread pool after a 500 ms pause.
 */
package com.syvonix.lib.applet.ipc

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.AsyncTask
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.SystemClock
import app.aidl.router.ApiCallback
import app.aidl.router.AppletServiceBinder
import app.aidl.router.BitmapProvider
import app.aidl.router.FinAppCallback
import app.aidl.router.FinAppProcess
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.DomainCrt

class FinAppAIDLService : Service() {

    /**
     * RemoteCallbackList tracks callbacks across process boundaries and drops those whose binder
     * dies; every access here locks on it so registration cannot interleave with a broadcast.
     */
    private val callbackList = RemoteCallbackList<FinAppCallback>()

    fun registerCallback(callback: FinAppCallback) {
        synchronized(this.callbackList) {
            this.callbackList.register(callback)
        }
    }

    fun unregisterCallback(callback: FinAppCallback) {
        synchronized(this.callbackList) {
            this.callbackList.unregister(callback)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        // Each bind creates a new AppletServiceBinder around this same service instance, so all
        // binders share one callback list.
        return AppletServiceBinder(this)
    }

    fun syncFinAppProcesses() {
        // Passing null broadcasts the sync request to every registered callback, whatever its
        // process.
        forEachCallback(null) {
            it.syncApp()
        }
    }

    fun webSubscribeCallbackHandler(
        finAppProcess: FinAppProcess,
        event: String?,
        params: String?,
        webViewId: Int,
        apiCallback: ApiCallback.AidlCallbackStub
    ) {
        // Like every method here that takes a FinAppProcess, this reaches only callbacks whose pid
        // equals finAppProcess.processId; if none match, the call is dropped without any error.
        forEachCallback(finAppProcess) {
            it.webSubscribeCallbackHandler(finAppProcess, event, params, webViewId, apiCallback)
        }
    }

    fun onSubpackagesLoad(finAppProcess: FinAppProcess, finAppInfo: String) {
        forEachCallback(finAppProcess) {
            it.onSubpackagesLoad(finAppProcess, finAppInfo)
        }
    }

    fun capturePicture(finAppProcess: FinAppProcess, bitmapCallback: BitmapProvider.BitmapCallback) {
        forEachCallback(finAppProcess) {
            it.capturePicture(finAppProcess, bitmapCallback)
        }
    }

    fun serviceSubscribeCallbackHandler(
        finAppProcess: FinAppProcess,
        event: String?,
        params: String?,
        webViewId: Int,
        apiCallback: ApiCallback.AidlCallbackStub
    ) {
        forEachCallback(finAppProcess) {
            it.serviceSubscribeCallbackHandler(finAppProcess, event, params, webViewId, apiCallback)
        }
    }

    fun getCurrentWebViewURL(finAppProcess: FinAppProcess, apiCallback: ApiCallback.AidlCallbackStub) {
        forEachCallback(finAppProcess) {
            it.getCurrentWebViewURL(finAppProcess, apiCallback)
        }
    }

    fun callInAppletProcess(
        finAppProcess: FinAppProcess,
        name: String,
        params: String?,
        apiCallback: ApiCallback.AidlCallbackStub?
    ) {
        forEachCallback(finAppProcess) {
            it.callInAppletProcess(finAppProcess, name, params, apiCallback)
        }
    }

    fun onGetAppletInfoSuccess(finAppProcess: FinAppProcess, finAppInfo: String, hasDownloadedApplet: Boolean, hasNewVersion: Boolean) {
        forEachCallback(finAppProcess) {
            it.onGetAppletInfoSuccess(finAppProcess, finAppInfo, hasDownloadedApplet, hasNewVersion)
        }
    }

    fun onGetAppletInfoFailure(finAppProcess: FinAppProcess, hasDownloadedApplet: Boolean, title: String, message: String) {
        forEachCallback(finAppProcess) {
            it.onGetAppletInfoFailure(finAppProcess, hasDownloadedApplet, title, message)
        }
    }

    fun onDownloadAppletSuccess(finAppProcess: FinAppProcess, finAppInfo: String, hasDownloadedApplet: Boolean) {
        forEachCallback(finAppProcess) {
            it.onDownloadAppletSuccess(finAppProcess, finAppInfo, hasDownloadedApplet)
        }
    }

    fun onDownloadAppletFailure(finAppProcess: FinAppProcess, hasDownloadedApplet: Boolean) {
        forEachCallback(finAppProcess) {
            it.onDownloadAppletFailure(finAppProcess, hasDownloadedApplet)
        }
    }

    fun closeApplet(finAppProcess: FinAppProcess) {
        forEachCallback(finAppProcess) {
            it.closeApplet(finAppProcess)
        }
    }

    fun onNavigateBackApp(finAppProcess: FinAppProcess, result: String?) {
        forEachCallback(finAppProcess) {
            it.onNavigateBackApp(finAppProcess, result)
        }
    }

    fun syncDomainCrts(organId: String, domainCrts: List<DomainCrt>) {
        // Sent to all callbacks, each receiving the same organId and certificate list.
        forEachCallback(null) {
            it.syncDomainCrts(organId, domainCrts)
        }
    }

    @SuppressLint("StaticFieldLeak")
    fun forEachCallback(finAppProcess: FinAppProcess?, action: (FinAppCallback) -> Unit) {
        val runRemoteCallbacks = {
            synchronized(callbackList) {
                // beginBroadcast returns the count of callbacks in a snapshot; it must be paired
                // with finishBroadcast, which the finally block guarantees even when an action
                // throws, or the next beginBroadcast would fail.
                val N = callbackList.beginBroadcast()
                FinAppTrace.d(TAG, "runRemoteCallbacks number : $N")
                try {
                    var i = 0
                    while (i < N) {
                        // A null process means broadcast to every registered callback, as
                        // syncFinAppProcesses and syncDomainCrts rely on.
                        if (finAppProcess == null) {
                            action(callbackList.getBroadcastItem(i))
                        } else {
                            val callback = callbackList.getBroadcastItem(i)
                            // For example, with callbacks whose pids are 100 and 200 and a
                            // processId of 200, only the second callback runs the action.
                            if (callback.pid == finAppProcess.processId) { // PID与调用方一致才回调
                                action(callback)
                            }
                        }
                        i++
                    }

                } finally {
                    callbackList.finishBroadcast()
                }
            }
        }
        try {
            // Runs on the caller's thread; an exception from any action stops the loop, then
            // leaves the lambda after finishBroadcast.
            runRemoteCallbacks()
        } catch (e: Exception) {
            // Retry once in the background after a short delay
            e.printStackTrace()
            // The retry repeats the entire broadcast, so callbacks that already ran the action
            // before the failure receive it a second time.
            DelayedBroadcastTask(runRemoteCallbacks).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    class DelayedBroadcastTask(val action: () -> Unit) : AsyncTask<Any?, Any?, Any?>() {
        /**
         * Sleeps 500 ms on a pool thread before running the action once; a second failure is only
         * printed, with no further retry.
         */
        override fun doInBackground(vararg params: Any?): Any? {
            SystemClock.sleep(500)
            try {
                action()
                // Logged only when the delayed broadcast finishes without throwing.
                FinAppTrace.d(TAG, "Delay runRemoteCallbacks")
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

    }

    companion object {
        /**
         * Tag for FinAppTrace debug logs from both the immediate broadcast and its delayed retry.
         */
        private const val TAG = "FinAppAIDLService"
    }
}
