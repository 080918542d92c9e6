/*
 * Scrolls the current page to a vertical offset given in dp, converting it to pixels on the host
 * activity before passing it and the animation duration to the page.
 */
package app.dialog

import app.util.dipToPx
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class PageScrollApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("pageScrollTo")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
          "pageScrollTo" -> {
                // Only an empty object fails here; missing keys default to 0 through optInt, so
                // {duration:300} scrolls to the top over 300.
                if (param.length() < 1) {
                    callback.onFail()
                    return
                }
                val scrollTop = activity.dipToPx(param.optInt("scrollTop"))
                val duration = param.optInt("duration")
                activity.currentPage?.scrollPageTo(scrollTop, duration)
                callback.onSuccess(null)
            }
        }
    }
}
