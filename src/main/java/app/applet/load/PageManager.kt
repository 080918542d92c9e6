/*
 * Keeps the applet's page stack as PageView children of one FrameLayout. The last child is drawn
 * on top and counts as the current page. onPageEvent parses JSON params for route and page-UI
 * events. It edits the stack for route events and forwards UI events to the current page. It
 * returns false when an event cannot be handled. The dispatch methods hand an event to every page,
 * and each page filters by view id. PageView.isActivePage casts its provider back to this class to
 * compare itself with getCurrentPage.
 */
package app.applet.load

import android.widget.FrameLayout
import app.api.check.WebApisManager
import app.chat.PageView
import app.pageframe.ServiceView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * 页面栈：container 的每个子 View 是一个 PageView，最后一个为当前页面
 */
class PageManager(
    private val activity: FinAppHomeActivity,
    val appConfig: AppConfig,
    private val webApisManager: WebApisManager,
    private val appService: ServiceView,
    private val eventListener: OnEventListener
) : PageView.ActivePageProvider {

    val container = FrameLayout(activity)

    fun pageCount(): Int = container.childCount

    fun getCurrentPage(): PageView? {
        val count = pageCount()
        // The cast relies on createPage being the only way children are added.
        return if (count > 0) container.getChildAt(count - 1) as PageView else null
    }

    /**
     * Returns 0 when the stack is empty.
     */
    fun currentWebViewId(): Int = getCurrentPage()?.webViewId ?: 0

    fun findPage(webViewId: Int): PageView? {
        for (index in 0 until pageCount()) {
            val page = container.getChildAt(index) as PageView
            // hasPage searches the PageLayouts inside each PageView. A tab PageView holds one
            // layout per tab, so several webview ids can map to one PageView.
            if (page.hasPage(webViewId)) {
                return page
            }
        }
        return null
    }

    /**
     * force 为 true 时回到栈底的起始页；否则只在没有页面时打开根页面
     */
    fun openStartPage(force: Boolean) {
        // Example with force: a stack of 4 pages removes 3, leaving the first page shown as it
        // was, without reloading it.
        if (pageCount() == 0) {
            openPage(appConfig.rootPath, eventListener)
        } else if (force) {
            removePages(pageCount() - 1)
        }
    }

    /**
     * 以 appLaunch 方式打开页面，栈中已有的页面全部关闭
     */
    fun openPage(path: String, listener: OnEventListener) {
        FinAppTrace.d(TAG, "openPage $path")
        // The stack is cleared before the new page is created, so the launched page is the only
        // child.
        container.removeAllViews()
        createPage(path, listener).onAppLaunch(path)
    }

    fun onPageEvent(event: String?, params: String?): Boolean {
        FinAppTrace.d(TAG, "onPageEvent $event, $params")
        val json = try {
            // Null params count as "{}". Malformed JSON becomes an empty object, so url is "" and
            // the url-based routes return false.
            JSONObject(params ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }
        val url = json.optString("url")
        val page = getCurrentPage()
        when (event) {
            "appLaunch" -> openPage(url, eventListener)
            "navigateTo" -> {
                // A tab page cannot be pushed; it is reached only through switchTab or reLaunch.
                if (url.isEmpty() || appConfig.isTabPage(url)) return false
                createPage(url, eventListener).onNavigateTo(url)
            }
            "redirectTo" -> {
                if (url.isEmpty() || appConfig.isTabPage(url)) return false
                // Redirect replaces the top page: one page is removed, then one is pushed.
                removePages(1)
                createPage(url, eventListener).onRedirectTo(url)
            }
            "navigateBack" -> {
                if (pageCount() <= 1) return false
                // Delta is clamped so the bottom page always stays. Example: with 3 pages, delta 5
                // becomes 2 and leaves one page, and delta 0 becomes 1.
                removePages(json.optInt("delta", 1).coerceIn(1, pageCount() - 1))
                // The page now on top re-sends its route and restyles itself with openType
                // "navigateBack".
                getCurrentPage()?.navigateBack()
            }
            "switchTab" -> {
                if (url.isEmpty() || !appConfig.isTabPage(url)) return false
                // Every other page is closed; the tab page is reused when it is already in the stack.
                val pages = (0 until pageCount()).map { container.getChildAt(it) as PageView }
                // isCurrentTabPage tests whether a PageView's current path is a tab page. The last
                // such PageView is kept and switched to the new tab, and every other page is
                // removed.
                val tabPage = pages.lastOrNull { it.isCurrentTabPage }
                pages.filter { it != tabPage }.forEach { container.removeView(it) }
                (tabPage ?: createPage(url, eventListener)).switchTab(url)
            }
            "reLaunch" -> {
                if (url.isEmpty()) return false
                container.removeAllViews()
                createPage(url, eventListener).onReLaunch(url)
            }
            "setNavigationBarTitle" -> page?.setNavigationBarTitle(json.optString("title")) ?: return false
            "setNavigationBarColor" -> {
                val animation = json.optJSONObject("animation")
                page?.applyNavigationBarStyle(json.optString("frontColor"), json.optString("backgroundColor"),
                    animation?.optInt("duration") ?: 0, animation?.optString("timingFunc")) ?: return false
            }
            "showNavigationBarLoading" -> page?.closeNavigationMenu() ?: return false
            "hideNavigationBarLoading" -> page?.resetNavigationBar() ?: return false
            "startPullDownRefresh" -> return page?.startPullDownRefresh() ?: false
            "stopPullDownRefresh" -> return page?.stopPullDownRefresh() ?: false
            "showToast" -> return page?.setPageState(false, params) ?: false
            "showLoading" -> return page?.setPageState(true, params) ?: false
            "hideToast", "hideLoading" -> return page?.reloadCurrentPage() ?: false
            else -> return false
        }
        // Reached by every route event that changed the stack and every UI event that found a
        // page.
        return true
    }

    fun dispatchSubscribeToPages(event: String?, params: String?, viewIds: IntArray?) {
        // Every page gets the event, and each one passes it only to its layouts whose view id is
        // listed.
        for (index in 0 until pageCount()) {
            (container.getChildAt(index) as PageView).dispatchSubscribeToPages(event, params, viewIds)
        }
    }

    fun dispatchWebSubscribe(event: String?, params: String?, viewIds: IntArray?) {
        for (index in 0 until pageCount()) {
            (container.getChildAt(index) as PageView).dispatchWebSubscribe(event, params, viewIds)
        }
    }

    fun destroy() {
        container.removeAllViews()
    }

    private fun createPage(path: String, listener: OnEventListener): PageView {
        val page = PageView(activity, path, appConfig, webApisManager, appService, listener, this)
        // -1, -1 is MATCH_PARENT for both sides. The page is added last, so it becomes the current
        // page at once.
        container.addView(page, FrameLayout.LayoutParams(-1, -1))
        return page
    }

    /**
     * 从栈顶关闭 count 个页面
     */
    private fun removePages(count: Int) {
        // Extra iterations on an empty stack are no-ops, so a count larger than the stack just
        // empties it.
        repeat(count) {
            val size = pageCount()
            if (size > 0) {
                container.removeViewAt(size - 1)
            }
        }
    }

    companion object {
        private const val TAG = "PageManager"
    }
}
