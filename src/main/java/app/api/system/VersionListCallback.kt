/*
 * Delivers the result of the version-list request that ManageAppletApi enqueues. It wraps the
 * parsed body under "data", posts onSuccess or onFail to the shared handler, and drops the call
 * from the api's calls list.
 */
package app.api.system

import app.util.isJsonEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

class VersionListCallback(private val manageApi: ManageAppletApi, private val callback: ICallback) :
    Callback {
    override fun onFailure(call: Call, e: IOException) {
        ManageAppletApi.handler.post { callback.onFail() }
        manageApi.calls.remove(call)
    }

    override fun onResponse(call: Call, response: Response) {
        val result = JSONObject()
        try {
            val content = response.body?.string() ?: ""
            result.put("data", JSONObject(content))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        ManageAppletApi.handler.post {
            // A missing or non-object body makes the JSONObject parse throw. The result is then
            // left without "data", and that empty result goes to onFail.
            if (result.isJsonEmpty()) {
                callback.onFail()
            } else {
                callback.onSuccess(result)
            }
        }
        manageApi.calls.remove(call)
    }
}
