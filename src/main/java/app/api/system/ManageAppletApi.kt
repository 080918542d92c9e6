/*
 * Serves two events, manageAppletGetList and manageAppletGetVersions, through the same path. It
 * reads ids and server settings from FinAppState, builds a signed request body with apiServer and
 * userId as extra info, and POSTs it as JSON. The call is enqueued on HttpUtil with
 * AppListCallback or VersionListCallback as its callback. Each pending Call sits in calls from
 * enqueue until its callback removes it, so onDestroy cancels only requests still in flight.
 */
package app.api.system

import android.content.Context
import android.os.Handler
import app.applet.load.FinAppState
import app.task.HttpUtil
import app.network.http.setSdkCredentials
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.GetAppletVersionListReq
import com.syvonix.lib.applet.rest.model.GetUserManageAppletListReq
import java.util.Vector
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

class ManageAppletApi(context: Context) : BaseApi(context) {
    /**
     * Vector, because the callbacks remove entries from OkHttp's threads while invoke adds them
     * and onDestroy clears them.
     */
    val calls: Vector<Call> = Vector()

    companion object {
        // Both callback classes post through this handler, so their ICallback methods run where
        // BaseApi.HANDLER runs rather than on the network thread.
        val handler: Handler
            get() = BaseApi.HANDLER
    }

    override fun apis(): Array<String> {
        return arrayOf("manageAppletGetList", "manageAppletGetVersions")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "manageAppletGetList" -> {
                FinAppTrace.d(
                    ManageAppletApi::class.java.simpleName,
                    String.format(
                        "invoke event:%s, param:%s",
                        "manageAppletGetList",
                        param ?: ""
                    )
                )
                val appInfo = FinAppState.finAppInfo
                val finStoreConfig = appInfo.finStoreConfig
                val config = FinAppState.finAppConfig
                val appId = appInfo.appId
                // The list request is for the running applet, so a missing appId or userId fails
                // before any network work.
                if (appId.isNullOrEmpty()) {
                    callback.onFail()
                    return
                }
                val userId = config.userId
                if (userId.isNullOrEmpty()) {
                    callback.onFail()
                    return
                }
                val extInfo: ArrayList<AppletInfoReqExt> =
                    ArrayList<AppletInfoReqExt>().apply {
                        add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
                        add(AppletInfoReqExt("userId", userId))
                    }
                val body = GetUserManageAppletListReq(appId, extInfo)
                // Signing happens before gSon.toJson(body), so anything generateSign sets on body
                // is serialized into the request.
                body.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                // The parts are joined with no separator added. With prefix "/api/v1/", the result
                // is apiServer + "/api/v1/runtime/manage/app-list", so apiPrefix must carry the
                // slashes.
                val url =
                    finStoreConfig.apiServer + finStoreConfig.apiPrefix + "runtime/manage/app-list"
                val requestBuilder = Request.Builder()
                requestBuilder.url(url)
                requestBuilder.setSdkCredentials(
                    finStoreConfig.sdkKey,
                    finStoreConfig.fingerprint,
                    finStoreConfig.cryptType
                )
                requestBuilder.post(
                    RequestBody.create(
                        "application/json; charset=utf-8".toMediaTypeOrNull(),
                        gSon.toJson(body)
                    )
                )
                val call = HttpUtil.newCall(requestBuilder.build())
                // The call is listed before enqueue, so when the callback removes it the entry is
                // already there and none is left behind.
                calls.add(call)
                call.enqueue(AppListCallback(this, callback))
            }
            "manageAppletGetVersions" -> {
                FinAppTrace.d(
                    ManageAppletApi::class.java.simpleName,
                    String.format(
                        "invoke event:%s, param:%s",
                        "manageAppletGetVersions",
                        param
                    )
                )
                val appInfo = FinAppState.finAppInfo
                val finStoreConfig = appInfo.finStoreConfig
                val config = FinAppState.finAppConfig
                // Version lists are for the applet named in param, not the running one. Only
                // userId is required here.
                val targetAppId = param.optString("appId")
                val userId = config.userId
                if (userId.isNullOrEmpty()) {
                    callback.onFail()
                    return
                }
                val extInfo: ArrayList<AppletInfoReqExt> =
                    ArrayList<AppletInfoReqExt>().apply {
                        add(AppletInfoReqExt("apiServer", finStoreConfig.apiServer))
                        add(AppletInfoReqExt("userId", userId))
                    }
                val body = GetAppletVersionListReq(targetAppId, extInfo)
                body.generateSign(finStoreConfig.sdkSecret, finStoreConfig.cryptType)
                val url =
                    finStoreConfig.apiServer + finStoreConfig.apiPrefix + "runtime/manage/ver-list"
                val requestBuilder = Request.Builder()
                requestBuilder.url(url)
                requestBuilder.setSdkCredentials(
                    finStoreConfig.sdkKey,
                    finStoreConfig.fingerprint,
                    finStoreConfig.cryptType
                )
                requestBuilder.post(
                    RequestBody.create(
                        "application/json; charset=utf-8".toMediaTypeOrNull(),
                        gSon.toJson(body)
                    )
                )
                val call = HttpUtil.newCall(requestBuilder.build())
                calls.add(call)
                call.enqueue(VersionListCallback(this, callback))
            }
        }
    }

    /**
     * Cancels each call still listed. Calls that already completed were removed by their
     * callbacks.
     */
    override fun onDestroy() {
        for (call in calls) {
            call.cancel()
        }
        calls.clear()
    }
}
