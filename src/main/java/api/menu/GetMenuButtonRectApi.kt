/*
 * Answers getMenuButtonBoundingClientRect by getting the host activity's button container and
 * passing it to MenuHandler, which returns its rectangle for both orientations, in dp.
 */
package api.menu

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class GetMenuButtonRectApi(mActivity: Activity) : BaseApi(mActivity) {
    /**
     * Created on first use and reused for later calls.
     */
    private val menuHandler by lazy {
        MenuHandler(mActivity)
    }

    override fun apis(): Array<String> {
        return arrayOf("getMenuButtonBoundingClientRect")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Events other than the one listed in apis() get no callback.
        when (event) {
            "getMenuButtonBoundingClientRect" -> {
                // Fails unless the API's context is a FinAppHomeActivity that has a button
                // container.
                val activity = context as? FinAppHomeActivity
                if (activity == null) {
                    callback.onFail()
                    return
                }
                val buttonContainer = activity.getButtonContainer()
                if (buttonContainer == null) {
                    callback.onFail()
                    return
                }
                val result = menuHandler.getButtonRect(buttonContainer)
                callback.onSuccess(result)
            }
            else -> {}
        }
    }
}
