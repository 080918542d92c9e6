/*
 * Passes every call to this api, as the param's JSON text with the callback, to the activity's
 * current page; with no current page, nothing is called.
 */
package app.media

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class InvokeNativeViewTaskApi(val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("invokeNativeViewTask")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        activity.currentPage?.invokeCallback(param.toString(), callback)
    }

}
