/*
 * Handles showShareMenu and hideShareMenu for the current page of the hosting FinAppHomeActivity.
 * Each builds a list of menu names from the optional menus array, keeping only shareAppMessage and
 * shareTimeline. It then toggles the page's forward menu and succeeds with a null result. Other
 * events get no callback.
 */
package share

import app.util.isJsonEmpty
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 *
 * SUMMARY: invoke shareMenu api actions
 *
 */
internal class ShareMenuApi(activity: FinAppHomeActivity) : BaseApi(activity) {

    private val homeActivity = activity

    override fun apis(): Array<String> {
        return arrayOf("showShareMenu", "hideShareMenu")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "showShareMenu" -> showShareMenu(param, callback)
            "hideShareMenu" -> hideShareMenu(param, callback)
        }
    }

    private fun showShareMenu(`object`: JSONObject, callback: ICallback) {
        // This default is used when param is empty or has no non-empty menus array. A non-empty
        // array replaces it, so ["foo"] leaves the list empty and nothing is shown.
        val menus = arrayListOf("shareAppMessage")
        if (!`object`.isJsonEmpty()) {
            val menuJsonArray = `object`.optJSONArray("menus")
            if (menuJsonArray != null && menuJsonArray.length() > 0) {
                menus.clear()
                for (i in 0 until menuJsonArray.length()) {
                    when(val tag = menuJsonArray.optString(i)) {
                        "shareAppMessage", "shareTimeline" -> {
                            menus.add(tag)
                        }
                    }
                }
            }
        }

        // Either name shows the same forward menu; no separate timeline action exists here.
        if (menus.contains("shareAppMessage")
            || menus.contains("shareTimeline")) {
            homeActivity.currentPage?.showForwardMenu()
        }

        callback.onSuccess(null)
    }

    private fun hideShareMenu(`object`: JSONObject, callback: ICallback) {
        val menus = arrayListOf(
            "shareAppMessage",
            "shareTimeline"
        )
        if (!`object`.isJsonEmpty()) {
            val menuJsonArray = `object`.optJSONArray("menus")
            if (menuJsonArray != null && menuJsonArray.length() > 0) {
                menus.clear()
                for (i in 0 until menuJsonArray.length()) {
                    when(val tag = menuJsonArray.optString(i)) {
                        "shareAppMessage", "shareTimeline" -> {
                            menus.add(tag)
                        }
                    }
                }
            }
        }

        // An array naming only unknown items ends up empty here and falls back to hiding both,
        // whereas showShareMenu then shows nothing.
        if (!menus.contains("shareAppMessage")
            && !menus.contains("shareTimeline")) {
            menus.add("shareAppMessage")
            menus.add("shareTimeline")
        }

        // Only shareAppMessage hides the forward menu, so menus ["shareTimeline"] succeeds without
        // hiding anything.
        if (menus.contains("shareAppMessage")) {
            homeActivity.currentPage?.hideForwardMenu()
        }

        callback.onSuccess(null)
    }

}
