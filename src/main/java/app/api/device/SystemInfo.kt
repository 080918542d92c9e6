/*
 * Reads display metrics, resources, the configuration and package info to build the getSystemInfo
 * JSON. Every size is converted from pixels to dp by dividing by density and truncating to Int.
 * screenSize returns only the four size fields. It orders them by an orientation the caller passes
 * in, not by the current configuration.
 */
package app.api.device

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.syvonix.lib.applet.client.FinAppTrace
import org.json.JSONObject
import java.util.Locale

/**
 * 系统信息：getSystemInfo 的结果，以及测量时用到的屏幕尺寸（单位 dp）
 */
class SystemInfo(private val context: Context) {

    /**
     * Returns null when any step throws, for example when getPackageInfo fails. The exception
     * message is logged with FinAppTrace and is not passed to the caller.
     */
    fun info(): JSONObject? {
        return try {
            val metrics = context.resources.displayMetrics
            val density = metrics.density
            // The status bar height comes from the platform "status_bar_height" dimen. An id of 0
            // means the resource is absent, so the height counts as 0 px.
            val statusBarId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            val statusBarHeight = if (statusBarId > 0) context.resources.getDimensionPixelSize(statusBarId) else 0
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // Example: a 1080x2340 px screen at density 3.0 with a 72 px status bar gives
            // screenWidth 360, screenHeight 780, windowWidth 360, windowHeight (2340-72)/3 = 756
            // and statusBarHeight 24. A fontScale of 1.15 gives fontSizeSetting 18, since 18.4 is
            // truncated.
            JSONObject()
                .put("brand", Build.BRAND)
                .put("model", Build.MODEL)
                .put("pixelRatio", density)
                .put("screenWidth", (metrics.widthPixels / density).toInt())
                .put("screenHeight", (metrics.heightPixels / density).toInt())
                .put("windowWidth", (metrics.widthPixels / density).toInt())
                .put("windowHeight", ((metrics.heightPixels - statusBarHeight) / density).toInt())
                .put("statusBarHeight", (statusBarHeight / density).toInt())
                .put("language", Locale.getDefault().toString())
                .put("version", packageInfo.versionName ?: "")
                .put("system", "Android ${Build.VERSION.RELEASE}")
                .put("platform", "android")
                .put("fontSizeSetting", (context.resources.configuration.fontScale * 16).toInt())
                .put("SDKVersion", Build.VERSION.SDK_INT)
                .put("deviceOrientation", if (context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) "landscape" else "portrait")
        } catch (e: Exception) {
            FinAppTrace.e("SystemInfo", "info : ${e.localizedMessage}")
            null
        }
    }

    /**
     * Width and height follow the given orientation: landscape gives the longer side as width.
     */
    fun screenSize(deviceOrientation: Int): JSONObject {
        val metrics = context.resources.displayMetrics
        val density = metrics.density
        // Example: 1080x2340 px at density 3.0 gives longSide 780 and shortSide 360.
        // ORIENTATION_LANDSCAPE then reports 780 wide by 360 high, and any other value reports 360
        // by 780.
        val longSide = (maxOf(metrics.widthPixels, metrics.heightPixels) / density).toInt()
        val shortSide = (minOf(metrics.widthPixels, metrics.heightPixels) / density).toInt()
        val landscape = deviceOrientation == Configuration.ORIENTATION_LANDSCAPE
        val width = if (landscape) longSide else shortSide
        val height = if (landscape) shortSide else longSide
        return JSONObject()
            .put("screenWidth", width)
            .put("screenHeight", height)
            .put("windowWidth", width)
            .put("windowHeight", height)
    }
}
