/*
 * Checks page-level applet APIs on FinAppHomeActivity under Robolectric. pageOf launches the
 * screen and starts the service with a root page and, when given, a tab bar built by tabs. Each
 * test then calls an API through invoke, asserts its errMsg and reads the resulting views: web
 * view scroll, status bar colour, tab badges, the capsule rectangle and its menu, the toast and
 * loading views, and an input field.
 */
package app.dialog

import android.graphics.Color
import android.view.View
import app.api.AppletHome
import app.api.AppletHome.invoke
import app.api.AppletHome.serviceStart
import app.chat.tabbar.TabItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PageApisTest {

    /** The applet's service starts with this config, so the screen opens its root page. */
    private fun pageOf(tabBar: JSONObject? = null): FinAppHomeActivity {
        val activity = AppletHome.launch()
        val config = JSONObject().put("root", "pages/index")
        // Only tests that pass a tab bar get one in the config.
        tabBar?.let { config.put("tabBar", it) }
        activity.serviceStart(config)
        return activity
    }

    /**
     * Two tabs; custom marks the bar as the applet's own.
     */
    private fun tabs(custom: Boolean) = JSONObject().put("custom", custom).put("list", JSONArray()
        .put(JSONObject().put("pagePath", "pages/index").put("text", "Home"))
        .put(JSONObject().put("pagePath", "pages/mine").put("text", "Mine")))

    @Test
    fun pageScrollToScrollsThePage() {
        val activity = pageOf()
        // scrollTop is given in dp, with a duration of 0.
        assertEquals("pageScrollTo:ok", activity.invoke("pageScrollTo", JSONObject().put("scrollTop", 100).put("duration", 0))!!.getString("errMsg"))
        // Gives the posted scroll work a second of looper time.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        val webView = activity.currentPage!!.currentPageCore.pageWebView
        // The web view scrolls in pixels, so at density 2 the expected scrollY is 200.
        assertEquals((100 * activity.resources.displayMetrics.density).toInt(), webView.scrollY)
    }

    @Test
    fun setNavigationBarColorColoursTheStatusBar() {
        val activity = pageOf()
        assertEquals("setNavigationBarColor:ok", activity.invoke("setNavigationBarColor",
            JSONObject().put("frontColor", "#ffffff").put("backgroundColor", "#ff0000"))!!.getString("errMsg"))
        // backgroundColor #ff0000 lands on the window's status bar.
        assertEquals(Color.RED, activity.window.statusBarColor)
    }

    @Test
    fun setTabBarBadgeShowsTheBadge() {
        val activity = pageOf(tabs(false))
        assertEquals("setTabBarBadge:ok", activity.invoke("setTabBarBadge", JSONObject().put("index", 1).put("text", "3"))!!.getString("errMsg"))
        // Index 1 is the second TabItem, Mine.
        val item = activity.currentPage!!.tabBar.itemContainer.getChildAt(1) as TabItem
        assertEquals("3", item.badgeView.text.toString())
    }

    @Test
    fun showHideAndStyleTabBarAreAnswered() {
        val activity = pageOf(tabs(false))
        assertEquals("hideTabBar:ok", activity.invoke("hideTabBar", JSONObject(), 1)!!.getString("errMsg"))
        assertEquals("showTabBar:ok", activity.invoke("showTabBar", JSONObject(), 2)!!.getString("errMsg"))
        assertEquals("setTabBarStyle:ok", activity.invoke("setTabBarStyle", JSONObject().put("color", "#000000"), 3)!!.getString("errMsg"))
    }

    @Test
    fun tabBarCallsAreRefusedForACustomTabBar() {
        val activity = pageOf(tabs(true))
        val errMsg = activity.invoke("setTabBarBadge", JSONObject().put("index", 1).put("text", "3"))!!.getString("errMsg")
        // Only the start and the end of the message are fixed.
        assertTrue(errMsg.startsWith("setTabBarBadge:fail") && errMsg.endsWith("custom TabBar"))
    }

    /** The host's own config (Flutter's "init") has no UIConfig, as AppletHome's. */
    @Test
    fun getMenuButtonBoundingClientRectReturnsTheCapsuleRect() {
        val activity = pageOf()
        val container = activity.getButtonContainer()!!
        val rect = activity.invoke("getMenuButtonBoundingClientRect")!!
        val density = activity.resources.displayMetrics.density
        val vertical = rect.getJSONObject("vertical")
        // Sizes come back in dp, truncated: a 180 px container at density 2 reports 90.
        assertEquals((container.width / density).toInt(), vertical.getInt("width"))
        // The capsule height is a fixed 32.
        assertEquals(32, vertical.getInt("height"))
        // right is the navigation bar's width in dp, so the capsule ends at its right edge.
        assertEquals((activity.currentPage!!.navigationBar.width / density).toInt(), vertical.getInt("right"))
        assertTrue(rect.has("horizontal"))

        val menu = activity.currentPage!!.moreMenu
        // Tapping the more button opens the page's menu.
        container.findViewById<View>(R.id.btn_more).performClick()
        AppletHome.idle()
        val screen = IntArray(2).also { menu.svContent.getLocationOnScreen(it) }
        // The menu content must have a height and end within the window's decor view.
        assertTrue(menu.svContent.height > 0 && screen[1] + menu.svContent.height <= activity.window.decorView.height)
    }

    @Test
    fun showToastShowsTheTitleAndShowLoadingTheSpinner() {
        val activity = pageOf()
        assertEquals("showToast:ok", activity.invoke("showToast", JSONObject().put("title", "Saved").put("icon", "success"))!!.getString("errMsg"))
        val toast = activity.currentPage!!.currentPageCore.toastView
        assertEquals(View.VISIBLE, toast.visibility)
        assertEquals("Saved", toast.toastText.text.toString())
        // The success icon shows the title without the loading spinner.
        assertEquals(View.GONE, toast.loadingView.visibility)

        activity.invoke("showLoading", JSONObject().put("title", "Wait"))
        assertEquals(View.VISIBLE, toast.loadingView.visibility)
        activity.invoke("hideLoading")
        // hideLoading hides the whole toast view.
        assertEquals(View.GONE, toast.visibility)
    }

    @Test
    fun updateInputFillsThePageInput() {
        val activity = pageOf()
        val webViewId = activity.currentPage!!.webViewId
        // webviewId picks the current page's input; cursor 2 puts the caret after "he".
        val params = JSONObject().put("webviewId", webViewId).put("defaultValue", "hello").put("cursor", 2)
        assertEquals("updateInput:ok", activity.invoke("updateInput", params)!!.getString("errMsg"))
        // Searches the page's view tree depth first for the EditText now holding hello.
        fun find(view: View): android.widget.EditText? {
            if (view is android.widget.EditText && view.text.toString() == "hello") return view
            if (view is android.view.ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        assertEquals(2, find(activity.currentPage!!)!!.selectionStart)
        assertEquals("hideKeyboard:ok", activity.invoke("hideKeyboard")!!.getString("errMsg"))
    }
}
