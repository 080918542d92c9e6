/*
 * Vibrates the device for two applet events, checking the VIBRATE permission on every call and
 * reporting unauthorized when it is missing. Both use one lazily fetched Vibrator; from Android O
 * up a one-shot VibrationEffect with an amplitude is used, below that a plain timed vibration.
 */
package app.api.device

import android.Manifest
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import app.log.Logger
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject

/**
 * 设备震动，需要权限android.permission.VIBRATE
 */
class VibrationApi(private val mActivity: Activity) : BaseApi(mActivity) {
    /**
     * Null if the service lookup throws or returns something other than a Vibrator; calls go
     * through ?., so success is still reported with no vibration.
     */
    private val vibrator by lazy {
        try {
            mActivity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("vibrateShort", "vibrateLong")
    }


    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "vibrateShort" -> {
                if (isPermissionGranted(context, Manifest.permission.VIBRATE)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val type = param.optString("type")
                        Logger.log("vibrateShort ", type, "InnerApi")
                        // Amplitudes are on the 1–255 scale createOneShot accepts, so "heavy" is
                        // full strength; an unknown or missing type uses the device default.
                        val amount_const = when (type) {
                            "heavy" -> 255
                            "medium" -> 170
                            "light" -> 85
                            else -> VibrationEffect.DEFAULT_AMPLITUDE
                        }
                        vibrator?.vibrate(VibrationEffect.createOneShot(150, amount_const))
                    } else {
                        // Before O there is no amplitude control, so the type is ignored and only
                        // the 150 ms duration applies.
                        vibrator?.vibrate(150L)
                    }
                    callback.onSuccess(null)
                } else {
                    unauthorized(callback, event, arrayOf(Manifest.permission.VIBRATE))
                }
            }
            "vibrateLong" -> {
                if (isPermissionGranted(context, Manifest.permission.VIBRATE)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val amount_const = VibrationEffect.DEFAULT_AMPLITUDE
                        // The long vibration lasts 400 ms, against 150 ms for the short one,
                        // always at default amplitude.
                        vibrator?.vibrate(VibrationEffect.createOneShot(400, amount_const))
                    } else {
                        vibrator?.vibrate(400L)
                    }
                    callback.onSuccess(null)
                } else {
                    unauthorized(callback, event, arrayOf(Manifest.permission.VIBRATE))
                }
            }

        }
    }
}
