/*
 * Routes tab bar events either to the host activity (badges) or to the current page (red dots,
 * visibility, style and items), but only when the page's app config does not declare a custom tab
 * bar. With a custom tab bar every event fails with a fixed errMsg. The page-based branches answer
 * through reply and succeed only when a current page exists.
 */
package app.dialog

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class TabBarApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf(
            "setTabBarBadge",
            "removeTabBarBadge",
            "showTabBarRedDot",
            "hideTabBarRedDot",
            "showTabBar",
            "hideTabBar",
            "setTabBarStyle",
            "setTabBarItem"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val page = activity.mPageManager?.getCurrentPage()
        // Reads the required index only when invoked; if it is missing, this calls onFail itself
        // and yields null, so the ?.run callers skip their work and send no second reply.
        val tabIndex = {
            if (param.has("index")) {
                param.getInt("index")
            } else {
                callback.onFail()
                null
            }
        }

        // A null page also takes this branch, so badge events still reach the activity while
        // page-based events end in onFail through reply.
        if (page == null || page.getAppConfig()?.isCustomTabBar() != true) {
            when (event) {
                "setTabBarBadge" -> {
                    // Badge events reject only an empty object; a missing index defaults to 0 and
                    // a missing text to an empty string.
                    if (param.length() < 1) {
                        callback.onFail()
                        return
                    }
                    val index = param.optInt("index")
                    val text = param.optString("text")
                    activity.setTabBarBadge(index, text)
                    callback.onSuccess(null)
                }
                "removeTabBarBadge" -> {
                    if (param.length() < 1) {
                        callback.onFail()
                        return
                    }
                    val index = param.optInt("index")
                    // Passing null text to setTabBarBadge is how the badge is cleared here.
                    activity.setTabBarBadge(index, null)
                    callback.onSuccess(null)
                }
                "showTabBarRedDot" -> tabIndex()?.run { page?.setTabItemVisible(this, true); reply(callback, page != null) }
                "hideTabBarRedDot" -> tabIndex()?.run { page?.setTabItemVisible(this, false); reply(callback, page != null) }
                "showTabBar" -> page?.let {
                    // the animation flag is read but not used
                    param.optBoolean("animation")
                    it.setTabBarVisible(true)
                }.also { reply(callback, page != null) }
                "hideTabBar" -> page?.let {
                    param.optBoolean("animation")
                    it.setTabBarVisible(false)
                }.also { reply(callback, page != null) }
                "setTabBarStyle" -> page?.updateTabBar(param.optString("color"),
                    param.optString("selectedColor"),
                    param.optString("backgroundColor"),
                    param.optString("borderStyle")).also { reply(callback, page != null) }
                "setTabBarItem" -> tabIndex()?.run {
                        page?.updateTabItem(this, param.optString("text"),
                            param.optString("iconPath"),
                            param.optString("selectedIconPath"))
                        reply(callback, page != null)
                }
            }
        } else {
            callback.onFail(JSONObject().put("errMsg", "fail custom TabBar"))
        }
    }

    /**
     * Every call site passes page != null as ok, so all page-based events share the same success
     * rule.
     */
    private fun reply(callback: ICallback, ok: Boolean) {
        if (ok) callback.onSuccess(null) else callback.onFail()
    }
}
