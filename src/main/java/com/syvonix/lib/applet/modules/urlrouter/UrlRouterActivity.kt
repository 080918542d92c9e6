/*
 * Opens an applet from the launching intent's URI and then finishes. When the SDK already reports
 * init success, it routes at once. Otherwise it registers an init-status observer and posts a
 * 3-second timeout on the main handler. Success routes, an error only finishes, and the timeout
 * removes the observer, shows a toast and finishes. onDestroy removes both the observer and the
 * timeout, so neither fires after the activity is destroyed.
 */
package com.syvonix.lib.applet.modules.urlrouter

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import app.router.AppletRouter
import app.task.mainHandler
import app.util.replaceAppletName
import app.util.toast
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.base.BaseActivity

class UrlRouterActivity : BaseActivity() {

    private var initCallback: FinCallback<Any>? = null

    private val urlRouter: AppletRouter by lazy { AppletRouter(this) }

    /**
     * Set by either callback outcome, so the timeout does nothing once a result has arrived.
     */
    private var initDone = false

    // Gives up when the SDK has not reported its init result in time.
    private val waitInitRunnable: Runnable by lazy {
        Runnable {
            if (!initDone) {
                initCallback?.let { FinAppClient.removeInitStatusObserver(it) }
                toast(replaceAppletName("小程序启动失败，SDK未初始化", FinAppClient.finAppConfig?.appletText))
                finish()
            }
        }
    }

    private fun routeUri(uri: Uri?) {
        // A null URI is passed on as an empty string rather than skipped.
        urlRouter.openApplet(uri?.toString() ?: "")
        finish()
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        if (FinAppClient.initSuccess) {
            routeUri(uri)
        } else {
            initCallback = object : FinCallback<Any> {
                override fun onSuccess(t: Any?) {
                    initDone = true
                    routeUri(uri)
                }

                override fun onError(errCode: Int, error: String?) {
                    initDone = true
                    finish()
                }

                override fun onProgress(status: Int, info: String?) {
                }
            }
            FinAppClient.addInitStatusObserver(initCallback ?: throw NullPointerException())
            mainHandler.postDelayed(waitInitRunnable, 3000L)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        initCallback?.let { FinAppClient.removeInitStatusObserver(it) }
        mainHandler.removeCallbacks(waitInitRunnable)
    }
}
