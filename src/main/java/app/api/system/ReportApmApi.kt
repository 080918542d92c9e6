/*
 * Checks an APM monitor event sent by an applet and forwards it through the host activity's
 * invokeAidlServerApi. The call carries the applet's id, version, sequence, gray flag, framework
 * version, group id and API server. A missing field or a host that is not a FinAppHomeActivity
 * ends in onFail. Recording runs only when the current applet's app type is "release", and for any
 * other type the callback is never called.
 */
package app.api.system

import android.app.Activity
import app.applet.load.FinAppState
import app.log.Logger
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import app.util.isJsonEmpty
import org.json.JSONObject

class ReportApmApi(activity: Activity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "reportApmMonitor"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "reportApmMonitor" -> reportApm(param, callback)
            else -> { }
        }
    }

    fun reportApm(obj: JSONObject, callback: ICallback) {
        if (obj.isJsonEmpty()) {
            callback.onFail()
            return
        }
        val eventType = obj.optString("eventType")
        // optString yields an empty string for an absent key, so a missing eventType fails here,
        // as does a blank one such as "  ".
        if (eventType.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val eventName = obj.optString("eventName")
        if (eventName.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // optLong returns 0 when the key is absent, so a missing timestamp (0) or a negative one
        // is replaced by the current time.
        var timestamp = obj.optLong("timestamp")
        if (timestamp < 1) {
            timestamp = System.currentTimeMillis()
        }
        // The payload is optional and is sent as its JSON text, or as null when absent or not an
        // object.
        val payload = obj.optJSONObject("payload")
        val activity = context as? FinAppHomeActivity
        if (activity == null) {
            callback.onFail()
            return
        }
        val action = {
            activity.invokeAidlServerApi("recordApmMonitorEvent") {
                // Exceptions from the record call are caught and reported as onFail, so they do
                // not escape the server call.
                try {
                    recordApmMonitorEvent(activity.mAppId,
                        activity.mFinAppInfo.appVersion,
                        activity.mFinAppInfo.sequence,
                        activity.mFinAppInfo.isGrayVersion,
                        activity.mFinAppInfo.frameworkVersion,
                        activity.mFinAppInfo.groupId,
                        activity.finStoreConfig.apiServer,
                        eventType,
                        eventName,
                        timestamp,
                        payload?.toString())
                    // Success is reported only after the record call returns without throwing.
                    callback.onSuccess(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFail()
                }
            }
        }
        Logger.log("recordEvent ", FinAppState.finAppInfo.appType, "FinAppDataSource")
        // Events are only recorded for release applets
        if (FinAppState.finAppInfo.appType == "release") {
            action()
        }
    }
}
