/*
 * Lists a single api name for BaseApi and leaves invoke empty, so a call routed here gets neither
 * success nor failure back.
 */
package app.media

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class EmptyApi2(activity: FinAppHomeActivity) : BaseApi(activity) {

    companion object {
        private val apiNames = arrayOf(
            "",
        )
    }

    override fun apis(): Array<String> {
        return apiNames
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {

    }
}
