/*
 * Handles keyboard events from the applet side by event name and answers each through its
 * callback. It can close the soft keyboard, report the current page's text selection, or pass
 * parameters on to the page with a given webview id.
 */
package app.dialog

import app.util.hideKeyboard
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class KeyboardApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("hideKeyboard", "getSelectedTextRange", "updateInput")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("KeyboardModule", "invoke event=$event params=$param")
        when (event) {
            "hideKeyboard" -> {
                hideKeyboard(activity)
                callback.onSuccess(null)
            }
            "getSelectedTextRange" -> {
                // A null result, from either no current page or the page itself, becomes onFail,
                // and a pair (3, 7) is sent as {start:3,end:7}.
                val res = activity.currentPage?.getSelectedTextRange()
                if (res == null) {
                    callback.onFail()
                } else {
                    callback.onSuccess(JSONObject().put("start", res.first).put("end", res.second))
                }
            }
            "updateInput" -> {
                // getInt throws when webviewId is absent, so no callback is sent in that case;
                // otherwise the whole param JSON is handed to that page's input.
                val webViewId = param.getInt("webviewId")

                activity.invokePage(webViewId) {
                    currentPageCore.setInputValue(param.toString())
                    callback.onSuccess(apiOk(event))
                }
            }
        }
    }
}
