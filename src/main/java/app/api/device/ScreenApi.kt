/*
 * Serves four screen events from an applet, dispatched by name in invoke, and reports each outcome
 * through the callback. Keep-screen-on and brightness writes go to the activity's window, while
 * the brightness read comes from system settings. Screenshot watching runs through one lazily
 * built ScreenShotListenManager: startListening stops any earlier listening before installing a
 * fresh listener, and onDestroy stops it so nothing keeps listening after the api is gone. Turning
 * the listener on first needs READ_EXTERNAL_STORAGE.
 */
package app.api.device

import android.Manifest
import android.provider.Settings
import android.view.WindowManager
import app.device.imei.ScreenShotListenManager
import app.util.isJsonEmpty
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.permission.checkPermissions
import org.json.JSONObject

/**
 * 屏幕管理
 */
class ScreenApi(val activity: FinAppHomeActivity) : BaseApi(activity) {
    /**
     * Created only on first use, so checkMainThread() runs before the first manager is built; it holds the
     * application context so it does not keep the activity.
     */
    private val screenShotListenManager by lazy {
        val applicationContext = activity.applicationContext
        ScreenShotListenManager.checkMainThread()
        ScreenShotListenManager(applicationContext)
    }

    override fun apis(): Array<String> {
        return arrayOf("setScreenBrightness", "getScreenBrightness", "setKeepScreenOn", "enableUserCaptureScreenListener")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setKeepScreenOn" -> {
                if (param.isJsonEmpty()) {
                    callback.onFail()
                } else {
                    val window = activity.window
                    if (window == null) {
                        callback.onFail()
                    } else {
                        // A missing "keepScreenOn" reads as false and so clears the flag.
                        if (param.optBoolean("keepScreenOn")) {
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        } else {
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                        }
                        callback.onSuccess(null)
                    }
                }
            }
            "setScreenBrightness" -> {
                if (param.isJsonEmpty()) {
                    callback.onFail()
                } else {
                    var value = param.optDouble("value")
                    // Window brightness takes 0..1, so the value is clamped: 1.7 becomes 1.0 and
                    // -0.2 becomes 0.0.
                    if (value < 0) {
                        value = 0.0
                    } else if (value > 1) {
                        value = 1.0
                    }

                    val window = activity.window
                    if (window == null) {
                        callback.onFail()
                    } else {
                        val lp = window.attributes
                        lp?.screenBrightness = value.toFloat()
                        // The attributes must be assigned back for the window to apply the new
                        // brightness; changing lp alone has no effect.
                        window.attributes = lp
                        callback.onSuccess(null)
                    }
                }
            }
            "getScreenBrightness" -> {
                try {
                    // The system setting is on a 0–255 scale, so 128 gives about 0.502; a missing
                    // setting throws and is reported as a failure.
                    val value = Settings.System.getFloat(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS) / 255
                    callback.onSuccess(JSONObject().put("value", value))
                } catch (t: Settings.SettingNotFoundException) {
                    t.printStackTrace()
                    callback.onFail()
                }
            }
            "enableUserCaptureScreenListener" -> {
                // A missing "enable" counts as false and takes the stop branch.
                if (param.optBoolean("enable")) {
                    activity.checkPermissions(*arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
                            , granted = {
                        // 授权直接开启监听
                        startListening()
                        callback.onSuccess(null)
                    }, denied = {
                        // 拒绝后不再询问
                        unauthorized(callback, event, it)
                    }) {
                        disableAuthorized(callback, event)
                    }
                } else {
                    // Disabling reports success even if listening was never started.
                    stopListening(callback)
                }
            }
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // This touches the lazy manager, so it is built here if the api never used it.
        stopListening(null)
    }


    internal fun stopListening(callback: ICallback?) {
        screenShotListenManager.stopListen()
        if (callback != null) {
            callback.onSuccess(null)
        }
    }

    private fun startListening() {
        // Stopping first keeps a second enable from leaving an earlier listener running.
        stopListening(null)
        screenShotListenManager.listener = ScreenShotListenerImpl(this)
        screenShotListenManager.startListen()
    }
}
