/*
 * Reports applet update results to the service layer as onCheckForUpdate, onUpdateReady or
 * onUpdateFailed, posted to the UI thread with webViewId 0. While hasPendingUpdate is false, each
 * result is stored in appletUpdateStatus under "hasNewVersion" or "updateSuccess". Once it is
 * true, a new result is sent at once and its stored entry is dropped. Results marked invalid are
 * ignored.
 */
package app.applet.load

import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

internal class AppletUpdateManager constructor(private val activity: FinAppHomeActivity) {
    val appletUpdateStatus by lazy { HashMap<String, Boolean>() }

    var hasPendingUpdate = false

    fun notifyCheckForUpdate(hasUpdate: Boolean) {
        JSONObject().put("hasUpdate", hasUpdate).toString().let {
            // The JSON string is built on the calling thread, and only the notify call runs on the
            // UI thread.
            activity.runOnUiThread { activity.notifyServiceSubscribeHandler("onCheckForUpdate", it, 0) }
        }
    }

    fun recordNewVersion(valid: Boolean, hasNewVersion: Boolean) {
        if(!valid) return

        if(hasPendingUpdate) {
            appletUpdateStatus.remove("hasNewVersion")
            notifyCheckForUpdate(hasNewVersion)
        } else {
            appletUpdateStatus["hasNewVersion"] = hasNewVersion
        }
    }

    fun recordUpdateResult(valid: Boolean, success: Boolean) {
        if(!valid) return

        if(hasPendingUpdate) {
            appletUpdateStatus.remove("updateSuccess")
            notifyUpdateReady(success)
        } else {
            appletUpdateStatus["updateSuccess"] = success
        }
    }

    fun notifyUpdateReady(success: Boolean) {
        // onUpdateReady and onUpdateFailed carry an empty JSON object, since the event name alone
        // tells the outcome.
        JSONObject().toString().let {
            val ev = if(success) "onUpdateReady" else "onUpdateFailed"
            activity.runOnUiThread { activity.notifyServiceSubscribeHandler(ev, it, 0) }
        }
    }
}
