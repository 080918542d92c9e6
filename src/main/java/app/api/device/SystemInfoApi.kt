/*
 * Serves system info from one SystemInfo built with the api, as a JSON string for the sync call
 * and through the callback for the async one.
 */
package app.api.device

import android.content.Context
import app.api.check.ApiHandlerBase
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * 获取系统信息
 */
class SystemInfoApi(context: Context) : ApiHandlerBase(context) {
    private val systemInfo = SystemInfo(context)

    override fun invokeSync(event: String, param: JSONObject): String? {
        return when (event) {
            "getSystemInfoSync" -> {
                // Any exception while building the text yields null, as do unknown events.
                try {
                    systemInfo.info()?.put("errMsg", "getSystemInfoSync:ok").toString()
                } catch (t: Exception) {
                    t.printStackTrace()
                    null
                }
            }
            else -> null
        }
    }



    override fun apis(): Array<String> {
        return arrayOf("getSystemInfo", "getSystemInfoSync")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSystemInfo" -> {
                // A null info is reported as a cancel, not a failure.
                systemInfo.info()?.let {
                    callback.onSuccess(it)
                } ?: kotlin.run { callback.onCancel() }
            }
        }
    }
}
