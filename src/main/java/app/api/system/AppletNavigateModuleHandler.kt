/*
 * Carries out the navigation requests that MiniProgramNavigateApi routes here: opening another
 * applet, returning to the applet that opened this one, and leaving the current one. Each request
 * first checks its param and FinAppState, and any failed check calls onFail at once. The actual
 * switch happens in a block passed to apiListener.activity.invokeAidlServerApi. Inside it, a
 * RemoteException is reported as onFail. Returning reads FinAppState.finAppInfo.fromAppId and
 * clears it afterwards.
 */
package app.api.system

import android.app.Activity
import android.os.RemoteException
import android.text.TextUtils
import app.api.check.ApiTag
import app.applet.load.FinAppState
import app.util.isJsonEmpty
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import org.json.JSONObject

class AppletNavigateModuleHandler(private val activity: Activity, private val apiListener: ApiTag) {
    private val gSon by lazy { Gson() }
    /**
     * Needs a non-empty appId that differs from the running applet and a non-empty "info" string.
     * Both go unchanged to navigateToAppEncrypted. Unlike navigateToMiniProgram, it builds no
     * path, query or extraData and does not consult apiServer.
     */
    fun goToMiniProgram(param: JSONObject, callback: ICallback) {
        FinAppTrace.d("AppletNavigateModuleHandler", String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param))
        if (param.isJsonEmpty()) {
            callback.onFail()
            return
        }

        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            callback.onFail()
            return
        }
        // Navigating to the applet that is already running is refused.
        if (appId == FinAppState.finAppProcess.appId) {
            callback.onFail()
            return
        }

        val info = param.optString("info")
        if (TextUtils.isEmpty(info)) {
            callback.onFail()
            return
        }

        apiListener.activity.invokeAidlServerApi("navigateToApp") {
            try {
                navigateToAppEncrypted(appId, info)
                callback.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.onFail()
            }
        }
    }

    /**
     * Splits "path" into path and query and bundles appId with any extraData. The start parameters
     * are then sent as Gson JSON, with the current applet's id as the origin.
     */
    fun navigateToMiniProgram(param: JSONObject, callback: ICallback) {
        FinAppTrace.d("AppletNavigateModuleHandler", String.format("invoke event:%s, param:%s", "navigateToMiniProgram", param))
        if (param.isJsonEmpty()) {
            callback.onFail()
            return
        }

        val appId = param.optString("appId")
        if (appId.isEmpty()) {
            callback.onFail()
            return
        }
        val currentAppId = FinAppState.finAppProcess.appId
        if (appId == currentAppId) {
            callback.onFail()
            return
        }

        val pathWithQuery = param.optString("path")
        val params = HashMap<String, String>()
        // With no "?", substringBefore returns the whole string. So "pages/a?x=1&y=2" gives path
        // "pages/a" and query "x=1&y=2", while "pages/a" gives path "pages/a" and no query key. A
        // missing "path" gives "".
        params["path"] = pathWithQuery.substringBefore("?", pathWithQuery)
        // 空query不传
        val query = pathWithQuery.substringAfter("?", "")
        if (query.isNotEmpty()) params["query"] = query

        val extraBuilder = JsonObject()
        extraBuilder.add("appId", JsonPrimitive(appId))
        val extraData = param.opt("extraData")
        // extraData is reparsed from its JSON text into a Gson JsonElement. This nests it as an
        // object tree inside extraBuilder rather than as a quoted string.
        extraData?.let { extraBuilder.add("extraData", gSon.fromJson(extraData.toString(), JsonElement::class.java)) }

        val envVersion = param.optString("envVersion")
        if (envVersion.isNotEmpty()) {
            // the environment version is not passed on
        }

        // params["query"] is null here when no query was present.
        val startParams = FinAppInfo.StartParams(params["path"], params["query"], null, extraBuilder)
        apiListener.activity.invokeAidlServerApi("navigateToApp") {
            try {
                // With no apiServer configured, navigateToApp is used. Otherwise the server string goes
                // along through navigateToAppWithApiServer. Both pass currentAppId as the origin.
                val finApiServer = FinAppState.finAppInfo.finStoreConfig.apiServer
                if (TextUtils.isEmpty(finApiServer)) {
                    navigateToApp(appId, gSon.toJson(startParams), currentAppId)
                } else {
                    navigateToAppWithApiServer(finApiServer, appId, gSon.toJson(startParams), currentAppId)
                }
                callback.onSuccess(null)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.onFail()
            }
        }
    }

    /**
     * Returns to the applet recorded in fromAppId, passing the current applet's id and extraData
     * as JSON text, or "{}" when absent.
     */
    fun navigateBackMiniProgram(param: JSONObject, callback: ICallback) {
        FinAppTrace.d("AppletNavigateModuleHandler", String.format("invoke event:%s, param:%s", "navigateBackMiniProgram", param))
        if (param.isJsonEmpty()) {
            callback.onFail()
            return
        }
        val fromAppId = FinAppState.finAppInfo.fromAppId
        // Without an origin applet there is nothing to return to, so the call fails.
        if (fromAppId.isNullOrBlank()) {
            FinAppTrace.d("AppletNavigateModuleHandler", "navigateBackMiniProgram fromAppId is $fromAppId")
            callback.onFail()
            return
        }

        val extraData = param.opt("extraData")
        apiListener.activity.invokeAidlServerApi("navigateBackApp") {
            try {
                navigateBackApp(FinAppState.finAppProcess.appId, extraData?.toString() ?: "{}", fromAppId)
                // Clearing fromAppId means a repeated back call now fails at the fromAppId check.
                // The task is sent to the background only after success is reported.
                FinAppState.finAppInfo.fromAppId = null
                callback.onSuccess(null)
                activity.moveTaskToBack(true)
            } catch (e: RemoteException) {
                e.printStackTrace()
                callback.onFail()
            }
        }
    }

    /**
     * Sends the whole task to the background instead of finishing the activity, then reports
     * success.
     */
    fun exitMiniProgram(callback: ICallback) {
        FinAppTrace.e("invoke mini-close")
        activity.moveTaskToBack(true)
        callback.onSuccess(null)
    }

    /**
     * Only a result other than RESULT_OK is reported, as onCancel. RESULT_OK calls nothing on the
     * callback.
     */
    fun onNavigateResult(resultCode: Int, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
        }
    }
}
