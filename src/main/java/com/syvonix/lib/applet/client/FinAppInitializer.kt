/*
 * Runs the SDK's startup work on behalf of FinAppClient.init, in two groups. On the first
 * successful init it releases the crash handler, binds the AIDL router, sets WebView debugging and
 * records device info. Every run then starts FinAppManager initialization in the background,
 * clears the Retrofit provider and broadcasts a rebind.
 */
package com.syvonix.lib.applet.client

import android.annotation.SuppressLint
import android.app.Application
import android.content.Intent
import android.os.AsyncTask
import android.webkit.WebView

import app.aidl.router.FinAppAidlRouter
import app.crash.CrashHandler2
import app.gray.GrayVersionManager
import app.net.http.RetrofitProvider

import com.syvonix.lib.applet.modules.common.broadcastPermission

/**
 * SDK 初始化类
 * 初始化需要执行的任务放在这里
 */
internal class FinAppInitializer {

    fun start(application: Application, finAppConfig: FinAppConfig, finAppManager: FinAppManager, isFirstInit: Boolean) {
        FinAppTrace.d(TAG, "start")

        // Because this block runs only once, a later init with a different isDebugMode does not
        // change WebView debugging.
        if (isFirstInit) {
            FinAppTrace.d(TAG, "first init")
            initExceptionHandler()
            initAIDLRouter(application)
            initWebView(finAppConfig)
            initGrayVersionManager()

        }
        initFinAppManager(finAppManager)
        initRetrofit()
        sendRebindBroadcast(application)

    }

    private fun initAIDLRouter(application: Application) {
        FinAppAidlRouter.bindAidlService(application)
    }

    private fun initExceptionHandler() {
        CrashHandler2.release()
    }

    @SuppressLint("StaticFieldLeak")
    private fun initFinAppManager(finAppManager: FinAppManager) {
        // initialize runs on the shared thread pool, so start returns before it finishes, and the
        // task returns no result.
        object : AsyncTask<Any, Any, Any>() {
            override fun doInBackground(vararg params: Any?): Any? {
                finAppManager.initialize()
                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun initRetrofit() {
        RetrofitProvider.clear()
    }

    private fun initGrayVersionManager() {
        GrayVersionManager.putDeviceInfo()
    }

    private fun initWebView(finAppConfig: FinAppConfig) {
        WebView.setWebContentsDebuggingEnabled(finAppConfig.isDebugMode)
    }

    private fun sendRebindBroadcast(application: Application) {
        // Limiting the intent to this package and to broadcastPermission means only the host app's
        // own receivers that hold it get the rebind action.
        val intent = Intent("com.syvonix.lib.applet.ipc.FinAppAIDLService.Rebind")
        intent.setPackage(application.packageName)
        application.sendBroadcast(intent, application.broadcastPermission())
    }

    companion object {
        const val TAG = "FinAppInitializer"
    }


}
