/*
 * Validates an applet call against a list of apis: the name must be listed and, if that api has a
 * url, the "url" param must equal it exactly; each failure carries a localized message.
 */
package app.api.check

import android.content.Context
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.rest.model.Api
import org.json.JSONObject

/**
 * 检查Api
 */
class ApiChecker(private val context: Context, private val apis: List<Api>?) {

    fun checkApi(apiName: String, params: JSONObject?): Pair<Boolean, String?> {
        // A null list means no restriction, so every call passes.
        apis ?: return true to null
        val api = apis.find { it.apiName == apiName } ?: return false to context.getString(
                R.string.fin_applet_api_name_check_failed
        )
        val apiUrl = api.url
        if (apiUrl.isNullOrBlank()) {
            // 如果server传下来的url为空，则不校验url
            return true to null
        }
        // Null params yield a null url, so they fail here.
        val url = params?.optString("url")
        if (url != apiUrl) {
            return false to context.getString(R.string.fin_applet_api_param_url_check_failed)
        }
        return true to null
    }
}
