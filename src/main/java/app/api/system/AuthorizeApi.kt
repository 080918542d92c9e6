/*
 * Answers the single "authorize" event with an immediate success carrying no data, without reading
 * the parameters, while any other event gets no callback.
 */
package app.api.system

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class AuthorizeApi(mActivity: Activity) : BaseApi(mActivity) {
    override fun apis(): Array<String> {
        return arrayOf("authorize")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "authorize" -> {
                callback.onSuccess(null)
            }
            else -> {

            }
        }
    }
}
