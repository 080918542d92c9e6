/*
 * Builds a vertical, invisible LinearLayout holding a navigation bar and three single-tab bars
 * (top, bottom with icon, bottom without icon) made from placeholder tab data. A caller must
 * attach layout and let it lay out before syncSystemInfo; until then View heights read 0.
 * syncSystemInfo then pushes those heights in dp, with device info and the menu button rect, into
 * the service web view as JavaScript globals. onResize separately sends orientation and screen
 * size.
 */
package app.applet.load

import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.api.device.SystemInfo
import api.menu.MenuHandler
import app.chat.tabbar.TabBarView
import app.pageframe.ServiceView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.TabItemInfo
import com.syvonix.lib.applet.page.view.NavigationBar
import org.json.JSONObject

/**
 * 独立的测量相关的逻辑
 */
class MeasureManager(private val activity: FinAppHomeActivity, appConfig: AppConfig) {

    val systemInfoHandler by lazy {
        SystemInfo(activity)
    }
    private val menuHandler by lazy {
        MenuHandler(activity)
    }
    private val displayMetrics by lazy {
        activity.resources.displayMetrics
    }
    /**
     * Pixels per dp. Every height is divided by it and truncated; for example, 168 px at density
     * 3.0 gives 56.
     */
    val density by lazy {
        displayMetrics.density
    }

    val layout = LinearLayout(activity)
    val navigationBar: NavigationBar
    val topTabBar: TabBarView
    val iconTabBar: TabBarView
    val noIconTabBar: TabBarView

    init {
        layout.orientation = LinearLayout.VERTICAL
        // The layout is INVISIBLE rather than GONE, so its children still get measured and laid
        // out and receive real heights, while nothing is drawn.
        layout.visibility = View.INVISIBLE

        navigationBar = NavigationBar(activity)

        // Placeholder tab: only the rendered bar height is ever read, so its colors, text and path
        // are fixed values.
        val topTab = TabItemInfo().apply {
            color = "#030d1e"
            selectedColor = "#000000"
            text = "item"
            pagePath = "fin_applet_default_page_path"
        }
        // Passing true here, and false for the two bottom bars, is the only constructor difference
        // besides the tab data.
        topTabBar = TabBarView(
                activity,
                true,
                "#ffffff",
                "#ffffff",
                listOf(topTab),
                appConfig.getMiniAppSourcePath(activity)
        )

        // This tab sets icon paths, so its bar gives the with-icon height; the tab below leaves
        // them out.
        val iconBottomTab = TabItemInfo().apply {
            color = "#030d1e"
            selectedColor = "#000000"
            iconPath = "fin_applet_default_icon_path"
            selectedIconPath = "fin_applet_default_icon_path"
            text = "item"
            pagePath = "fin_applet_default_page_path"
        }
        iconTabBar = TabBarView(
                activity,
                false,
                "#ffffff",
                "#ffffff",
                listOf(iconBottomTab),
                appConfig.getMiniAppSourcePath(activity)
        )

        val noIconBottomTab = TabItemInfo().apply {
            color = "#030d1e"
            selectedColor = "#000000"
            text = "item"
            pagePath = "fin_applet_default_page_path"
        }
        noIconTabBar = TabBarView(
                activity,
                false,
                "#ffffff",
                "#ffffff",
                listOf(noIconBottomTab),
                appConfig.getMiniAppSourcePath(activity)
        )

        layout.addView(navigationBar, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        // 三个 TabBar 共用同一个 LayoutParams
        val tabBarLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layout.addView(topTabBar, tabBarLayoutParams)
        // Each bar selects the placeholder page path that its single tab uses.
        topTabBar.selectTab("fin_applet_default_page_path")
        layout.addView(iconTabBar, tabBarLayoutParams)
        iconTabBar.selectTab("fin_applet_default_page_path")
        layout.addView(noIconTabBar, tabBarLayoutParams)
        noIconTabBar.selectTab("fin_applet_default_page_path")
    }

    /**
     * Returns dp truncated toward zero, which is 0 until the bar has been laid out.
     */
    fun getNavigationBarHeight(): Int {
        return (navigationBar.height / density).toInt().apply {
            FinAppTrace.d(TAG, "getNavigationBarHeight : $this")
        }
    }

    /**
     * The keys hasIcon, noIcon and top hold the three bar heights in dp, each truncated the same
     * way.
     */
    fun getTabBarHeight(): JSONObject {
        return JSONObject().apply {
            val hasIcon = (iconTabBar.height / density).toInt()
            FinAppTrace.d(TAG, "getBottomWithIconTabBarHeight : $hasIcon")
            put("hasIcon", hasIcon)
            val noIcon = (noIconTabBar.height / density).toInt()
            FinAppTrace.d(TAG, "getBottomWithoutIconTabBarHeight : $noIcon")
            put("noIcon", noIcon)
            val top = (topTabBar.height / density).toInt()
            FinAppTrace.d(TAG, "getTopTabBarHeight : $top")
            put("top", top)
        }
    }

    /**
     * Each script runs only if its input exists: a null info() skips the system info, and a null
     * buttonContainer skips the menu rect.
     */
    fun syncSystemInfo(appService: ServiceView) {
        val systemInfo = systemInfoHandler.info()
        FinAppTrace.d(TAG, "syncSystemInfo systemInfo : $systemInfo")
        systemInfo?.let {
            it.put("navBarHeight", getNavigationBarHeight())
            it.put("tabBarHeight", getTabBarHeight())
            // The JSON is wrapped in single quotes, so window.__fcjs_systemInfo holds JSON text,
            // not a parsed object.
            val jsFun = "javascript:window.__fcjs_systemInfo='$it'"
            FinAppTrace.d(TAG, "syncSystemInfo jsFun : $jsFun")
            appService.evaluateScript(jsFun, SystemInfoCallback)
        }

        val buttonContainer = navigationBar.buttonContainer
        if (buttonContainer != null) {
            val rect = "javascript:window.__fcjs_menuButtonBoundingClientRect='${menuHandler.getButtonRect(buttonContainer)}'"
            appService.evaluateScript(rect, MenuRectCallback)
        }
    }

    fun onResize(appService: ServiceView, deviceOrientation: Int) {
        // Every value other than ORIENTATION_LANDSCAPE, including undefined, maps to "portrait".
        val newDeviceOrientation = if (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            "landscape"
        } else {
            "portrait"
        }
        val data = JSONObject()
                .put("deviceOrientation", newDeviceOrientation)
                .put("size", systemInfoHandler.screenSize(deviceOrientation))
        FinAppTrace.d(TAG, "onResize : $data")
        // This is sent with web view id 0, whereas BackgroundNotifier passes the current page's
        // id.
        appService.subscribeHandler2("onResize", data.toString(), 0)
    }

    companion object {
        private const val TAG = "MeasureManager"
    }
}
