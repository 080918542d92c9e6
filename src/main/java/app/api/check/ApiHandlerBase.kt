package app.api.check

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import org.json.JSONObject

/**
 * An api that can also answer synchronously: invokeSync gives the result string, or null for an
 * event it does not answer that way.
 */
abstract class ApiHandlerBase(context: Context?) : BaseApi(context) {

    /**
     * Null is the default for every event. A subclass overrides this for the events it can answer
     * at once.
     */
    open fun invokeSync(event: String, param: JSONObject): String? {
        return null
    }

    fun failResult(event: String, msg: String): String {
        return apiFailString(event, msg)
    }

    fun successResult(event: String): JSONObject {
        return apiOk(event)
    }
}
