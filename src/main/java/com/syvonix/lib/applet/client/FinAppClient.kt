/*
 * Holds the main-process SDK state as a singleton and runs startup. init stores the application
 * and config, builds a FinAppManager and queues the caller's callback as an init observer. It then
 * checks the API level and the license before handing off to FinAppInitializer. Observers receive
 * progress calls and are cleared after one error or success report. In the applet process init
 * returns at once, so these fields stay unset and isDebugMode reads FinAppState instead.
 */
package com.syvonix.lib.applet.client

import android.app.Application
import android.content.Context
import android.os.Build
import android.util.Log

import app.applet.load.FinAppState
import app.aidl.router.FinAppProcess
import applet.api.impl.AppletApiManagerImpl
import applet.api.impl.EmptyLifecycleCallback
import applet.api.impl.ExtensionApiManager
import applet.api.impl.ExtensionWebApiManager
import applet.api.impl.NativeViewRegistry
import applet.api.impl.StubAppletHandler

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.finochat.sdkcore.client.IFinoLicenseService
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager
import com.syvonix.lib.applet.sdk.api.INativeViewManager

import java.util.ArrayList
import java.util.UUID

/**
 * Applet SDK 客户端（主进程）
 */
object FinAppClient {

    /**
     * Set only by init in the main process; it stays null elsewhere, which isDebugMode uses to
     * choose its config source.
     */
    internal var application: Application? = null
        private set

    var finAppConfig: FinAppConfig? = null
        private set

    internal var finAppManager: FinAppManager? = null
        private set

    val appletApiManager: IAppletApiManager by lazy {
        AppletApiManagerImpl()
    }

    val extensionWebApiManager: IExtensionWebApiManager by lazy {
        ExtensionWebApiManager()
    }

    val extensionApiManager: IExtensionApiManager by lazy {
        ExtensionApiManager()
    }

    val nativeViewManager: INativeViewManager by lazy {
        NativeViewRegistry()
    }

    var appletHandler: IAppletHandler = StubAppletHandler()

    internal var appletProcessCallHandler: IAppletApiManager.AppletProcessCallHandler? = null

    /**
     * Generated once when the object is first loaded, so it stays constant for the life of the
     * process.
     */
    internal val sessionId: String = UUID.randomUUID().toString()

    internal var appletSessionCallback: IAppletApiManager.AppletSessionCallback? = null


    internal var appletLifecycleCallback: IAppletLifecycleCallback = EmptyLifecycleCallback()

    /**
     * init sets this true only after the API-level and license checks pass and the initializer has
     * started.
     */
    internal var initSuccess = false

    private var isLicensed = false

    /**
     * init clears this after the first successful run, so repeated init calls skip the one-time
     * setup in FinAppInitializer.
     */
    private var isFirstInit = true

    internal const val ERROR_CODE_INVALID_SDK_KEY = -1
    internal const val ERROR_CODE_INVALID_SDK_VERSION = -2

    const val LOG_TAG = "FinAppClient"

    /**
     * Observers are notified in insertion order; error and success reports empty the list, so a
     * registered callback receives at most one final result.
     */
    private val initStatusObservers: ArrayList<FinCallback<Any>> by lazy {
        ArrayList<FinCallback<Any>>()
    }

    internal fun addInitStatusObserver(callback: FinCallback<Any>) {
        initStatusObservers.add(callback)
    }

    internal fun removeInitStatusObserver(callback: FinCallback<Any>) {
        initStatusObservers.remove(callback)
    }

    /**
     * A null application gives a null package name, which never equals the non-null id split from
     * a key.
     */
    private fun checkAppId(appId: String?): Boolean {
        return appId == application?.packageName
    }

    /**
     * Every configured store key must decode and carry the host package as its second '&' field;
     * one failing key fails the whole check, and having no store configs also fails. A pass is
     * cached, so later calls return true at once, but failures are not cached and are rechecked on
     * the next call.
     */
    internal fun checkLicense(): Boolean {
        if (isLicensed) {
            return true
        }
        val sdkKeys = finAppConfig?.finStoreConfigs?.map { it.sdkKey }
        if (sdkKeys.isNullOrEmpty()) {
            return false
        }

        val licenseService: IFinoLicenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        for (sdkKey in sdkKeys) {
            // decodeKeyBySMx is tried first, and decodeKey is used only when that result is null
            // or blank.
            var decodeKeys = licenseService.decodeKeyBySMx(sdkKey, sdkKey.length)
            if (decodeKeys.isNullOrBlank()) {
                decodeKeys = licenseService.decodeKey(sdkKey, sdkKey.length)
            }
            if (decodeKeys.isNullOrBlank()) {
                return false
            }
            // For example, "a&com.host.app&b" splits into three fields, and field 1,
            // "com.host.app", is compared with the package name.
            val splits = decodeKeys.split("&")
            if (splits.size < 2) {
                return false
            }
            val appId = splits[1]
            if (!checkAppId(appId)) {
                return false
            }
        }
        isLicensed = true
        return true
    }

    private fun initCallbackError(error: Int, message: String) {
        for (observer in initStatusObservers) {
            observer.onError(error, message)
        }
        initStatusObservers.clear()
    }

    /**
     * Unlike the error and success reports, progress leaves the observers registered.
     */
    private fun initCallbackProgress(progress: Int, status: String) {
        for (observer in initStatusObservers) {
            observer.onProgress(progress, status)
        }
    }

    private fun initCallbackSuccess(data: Any?) {
        for (observer in initStatusObservers) {
            observer.onSuccess(data)
        }
        initStatusObservers.clear()
    }

    /**
     * State and FinAppManager are assigned before the checks, so they stay set even when init then
     * reports an error. Each failure path notifies observers and returns without starting the
     * initializer.
     */
    fun init(application: Application, finAppConfig: FinAppConfig, callback: FinCallback<Any>?) {
        // In the applet process nothing is stored and the callback is never invoked.
        if (isFinAppProcess(application)) {
            return
        }
        this.application = application
        this.finAppConfig = finAppConfig
        finAppManager = FinAppManager(application, finAppConfig)
        if (callback != null) {
            initStatusObservers.add(callback)
        }
        // Below API 19 the error is reported before the license is examined.
        if (Build.VERSION.SDK_INT < 19) {
            initCallbackError(ERROR_CODE_INVALID_SDK_VERSION,
                application.getString(R.string.fin_applet_min_sdk_version_error))
            return
        }
        checkLicense()
        Log.d(LOG_TAG, "init isLicensed : $isLicensed")
        if (!isLicensed) {
            initCallbackError(ERROR_CODE_INVALID_SDK_KEY,
                application.getString(R.string.fin_applet_app_key_is_invalid))
            return
        }

        // isFirstInit is passed before being cleared, so only the first successful run performs
        // the one-time setup.
        FinAppInitializer().start(application, finAppConfig, finAppManager!!, isFirstInit)
        initSuccess = true
        isFirstInit = false
        initCallbackSuccess(null)
    }

    fun isDebugMode(): Boolean {
        // application is null when init has not run in this process, such as in the applet
        // process, so the config comes from FinAppState.
        return if (application == null) {
            FinAppState.finAppConfig?.isDebugMode == true
        } else {
            finAppConfig?.isDebugMode == true
        }
    }

    fun isFinAppProcess(context: Context): Boolean {
        return FinAppProcess.CREATOR.isCurrentProcessFinApp(context)
    }

}
