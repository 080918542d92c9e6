/*
 * Receives cross-process callbacks as an AIDL binder stub and forwards them to one
 * FinAppBaseActivity. Most calls carry a FinAppProcess descriptor and are acted on only when it
 * names this process, task, activity and applet. UI work is posted with runOnUiThread because
 * binder calls arrive on binder threads. Replies go back through the caller's ApiCallback or
 * BitmapProvider, and applet info arrives as JSON strings decoded with the activity's Gson.
 * syncApp, getPid, wakeupFinApp and syncDomainCrts skip the identity check.
 */
package com.syvonix.lib.applet.main

import android.os.Process
import android.webkit.ValueCallback
import app.applet.load.FinAppState
import app.aidl.router.ApiCallback
import app.aidl.router.BitmapProvider
import app.aidl.router.FinAppCallback
import app.aidl.router.FinAppProcess
import app.domain.DomainCertStore
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.interfaces.FinCallback

class ActivityProcessCallback(private val activity: FinAppBaseActivity) : FinAppCallback.Stub() {

    /**
     * Runs [action] only when the call is addressed to this process, task, activity and applet.
     */
    private fun runIfSameActivity(finAppProcess: FinAppProcess, action: () -> Unit) {
        // All four fields must match; a call aimed at another applet in the same process and task
        // is silently dropped, and its callback is never invoked.
        if (finAppProcess.processId == Process.myPid()
            && finAppProcess.taskId == activity.taskId
            && finAppProcess.activityName == activity.activityName
            && finAppProcess.appId == activity.appId) {
            action()
        }
    }


    override fun serviceSubscribeCallbackHandler(
        finAppProcess: FinAppProcess,
        event: String?,
        params: String?,
        webViewId: Int,
        callback: ApiCallback
    ) {
        runIfSameActivity(finAppProcess) {
            // The ApiCallback is wrapped in a ValueCallback so the activity's result string is
            // returned across the process boundary once the handler completes.
            activity.runOnUiThread {
                activity.serviceSubscribeCallbackHandler(event, params, webViewId,
                    ValueCallback { callback.onSuccess(it) })
            }
        }
    }
    override fun closeApplet(finAppProcess: FinAppProcess) {
        runIfSameActivity(finAppProcess) {
            // Sends the whole task to the back instead of finishing the activity, so the applet's
            // state survives until it is brought forward again.
            activity.moveTaskToBack(true)
        }
    }

    override fun syncApp() {
        activity.syncApp()
    }

    override fun getPid(): Int {
        return Process.myPid()
    }

    override fun wakeupFinApp(appId: String?) {
        FinAppTrace.d("FinAppBaseActivity", "appId:$appId")
        // With no identity check, any wakeup brings this activity's task to the front; appId is
        // only logged.
        activity.moveTaskToFront()
    }

    override fun onNavigateBackApp(finAppProcess: FinAppProcess, result: String?) {
        runIfSameActivity(finAppProcess) {
            activity.onNavigateBackApp(result)
        }
    }

    override fun capturePicture(finAppProcess: FinAppProcess, callback: BitmapProvider) {
        runIfSameActivity(finAppProcess) {
            activity.runOnUiThread {
                // The capture runs on the UI thread and the resulting bitmap is handed straight to
                // the remote provider.
                callback.provide(activity.capturePicture())
            }
        }
    }

    override fun webSubscribeCallbackHandler(
        finAppProcess: FinAppProcess,
        event: String?, params: String?, viewId: Int, callback: ApiCallback
    ) {
        runIfSameActivity(finAppProcess) {
            activity.runOnUiThread {
                activity.webSubscribeCallbackHandler(event, params, viewId, ValueCallback {
                    callback.onSuccess(it)
                })
            }
        }
    }



    override fun getCurrentWebViewURL(finAppProcess: FinAppProcess, callback: ApiCallback) {
        runIfSameActivity(finAppProcess) {
            activity.runOnUiThread {
                activity.getCurrentWebViewURL(ValueCallback {
                    callback.onSuccess(it)
                })
            }
        }
    }

    override fun callInAppletProcess(finAppProcess: FinAppProcess, name: String, params: String?, callback: ApiCallback?) {
        runIfSameActivity(finAppProcess) {
            activity.runOnUiThread {
                // If no mainProcessCallHandler is registered, the safe call makes this a no-op and
                // the remote callback is never answered.
                FinAppProcessClient.mainProcessCallHandler?.onMainProcessCall(name, params, object :
                    FinCallback<String> {
                    override fun onSuccess(result: String?) {
                        callback?.onSuccess(result)
                    }

                    override fun onError(code: Int, message: String?) {
                        callback?.onFailure(code, message)
                    }

                    // Progress reports are dropped because ApiCallback only carries success or
                    // failure back to the caller.
                    override fun onProgress(status: Int, info: String?) {
                    }

                })
            }
        }
    }

    override fun onGetAppletInfoSuccess(
        finAppProcess: FinAppProcess,
        appInfo: String,
        hasDownloadedApplet: Boolean,
        hasNewVersion: Boolean
    ) {
        runIfSameActivity(finAppProcess) {
            // appInfo is a JSON string, so it is decoded into FinAppInfo before the activity sees
            // it; download and subpackage callbacks decode it the same way.
            val info = activity.mGson.fromJson(appInfo, FinAppInfo::class.java)
            activity.onGetAppletInfoSuccess(
                info,
                hasDownloadedApplet,
                hasNewVersion
            )
        }
    }

    override fun onGetAppletInfoFailure(
        finAppProcess: FinAppProcess,
        hasDownloadedApplet: Boolean,
        title: String,
        message: String
    ) {
        runIfSameActivity(finAppProcess) {
            activity.onGetAppletInfoFailure(hasDownloadedApplet, title, message)
        }
    }

    override fun onDownloadAppletSuccess(finAppProcess: FinAppProcess, appInfo: String, hasDownloadedApplet: Boolean) {
        runIfSameActivity(finAppProcess) {
            val info = activity.mGson.fromJson(appInfo, FinAppInfo::class.java)
            activity.onDownloadAppletSuccess(info, hasDownloadedApplet)
        }
    }

    override fun onDownloadAppletFailure(finAppProcess: FinAppProcess, hasDownloadedApplet: Boolean) {
        runIfSameActivity(finAppProcess) {
            activity.onDownloadAppletFailure(hasDownloadedApplet)
        }
    }

    override fun onSubpackagesLoad(finAppProcess: FinAppProcess, appInfo: String) {
        runIfSameActivity(finAppProcess) {
            val info = activity.mGson.fromJson(appInfo, FinAppInfo::class.java)
            activity.onSubpackagesLoad(info)
        }
    }


    override fun syncDomainCrts(organId: String, domainCrts: List<Any>) {
        FinAppTrace.d("FinAppBaseActivity", "syncDomainCrts ${organId}, ${activity.mFinAppInfo.groupId}, \r\n ${domainCrts}")
        // Certificates are applied only when organId matches this applet's groupId; lists for
        // other organisations are ignored.
        if (organId == activity.mFinAppInfo.groupId) {
            val data = mutableListOf<DomainCrt>()
            domainCrts.forEach {
                // Elements that are not DomainCrt are skipped, so a list of three with one foreign
                // object stores two certificates.
                if (it is DomainCrt) {
                    data.add(it)
                }
            }
            // The shared store is created on first sync, and each sync replaces its whole list
            // instead of merging with the previous one.
            if (FinAppState.domainCertStore == null) {
                FinAppState.domainCertStore = DomainCertStore()
            }
            FinAppState.domainCertStore?.domainCrts = data
        }
    }

}
