/*
 * Exposes the four applet navigation events to the applet bridge and passes each one, with its
 * callback, to a single AppletNavigateModuleHandler. Activity results go to that same handler.
 */
package app.api.system

import android.app.Activity
import android.content.Intent
import app.api.check.ApiTag
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class MiniProgramNavigateApi(activity: Activity, apiListener: ApiTag) :
    BaseApi(activity) {
    /**
     * Lazy, so the handler is built on the first event or activity result and then reused for all
     * later ones.
     */
    val appletNavigateModuleHandler by lazy { AppletNavigateModuleHandler(activity, apiListener) }

    override fun apis(): Array<String> {
        return arrayOf(
            "navigateToMiniProgram",
            "navigateBackMiniProgram",
            "goToMiniProgram",
            "exitMiniProgram"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "navigateToMiniProgram" -> appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
            "navigateBackMiniProgram" -> appletNavigateModuleHandler.navigateBackMiniProgram(param, callback)
            "goToMiniProgram" -> appletNavigateModuleHandler.goToMiniProgram(param, callback)
            "exitMiniProgram" -> appletNavigateModuleHandler.exitMiniProgram(callback)
        }
    }

    /**
     * requestCode and data are ignored. Only resultCode decides whether the callback gets
     * onCancel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent, callback: ICallback) {
        appletNavigateModuleHandler.onNavigateResult(resultCode, callback)
    }
}
