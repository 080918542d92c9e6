/*
 * Routes a WebView's title and progress events into an HtmlWebLayout. Real titles go to the host
 * page's navigation bar. Progress drives the layout's progress bar and a single load timeout, kept
 * in the layout's timeoutPending and timeoutRunnable fields and reset by clearTimeout.
 */
package app.page.view.htmlweb

import android.view.View
import android.webkit.URLUtil
import android.webkit.WebView
import app.chat.PageView.PageContainerCallback
import app.task.mainHandler
import com.syvonix.lib.applet.client.FinAppTrace

private const val TAG = "FinHTMLWebLayout"

class HtmlChromeClient(private val layout: HtmlWebLayout) : ChromeClient.ChromeCallback {
    override fun onReceivedTitle(webView: WebView?, title: String?) {
        FinAppTrace.d(TAG, "onReceivedTitle title : $title")
        // Blank titles and titles that are only a valid or data URL are dropped, so the bar keeps
        // its previous title.
        if (title.isNullOrBlank() || URLUtil.isValidUrl(title) || URLUtil.isDataUrl(title)) {
            return
        }

        // The cast throws if the layout's callback is not also a PageContainerCallback.
        val callback = layout.callback as PageContainerCallback
        val pageView = callback.getPageView()

        if (!pageView.getAppConfig().isNavigationBarTitleFixed(pageView.pagePath)) {
            callback.getPageView().navigationBar.setTitle(title)
        }
    }

    override fun onProgressChanged(view: WebView?, progress: Int) {
        if (view == null) {
            return
        }
        val url = view.url
        FinAppTrace.d(TAG, "onProgressChanged url : $url, progress : $progress")
        if (!URLUtil.isNetworkUrl(url)) {
            return
        }
        layout.progressBar.progress = progress
        // The bar shows only mid-load: 45 shows it, while 0 and 100 hide it.
        if (1 <= progress && 99 >= progress) {
            layout.progressBar.visibility = View.VISIBLE
        } else {
            layout.progressBar.visibility = View.GONE
        }
        FinAppTrace.d(TAG, "onProgressChanged url : $url, progress : $progress, timeout : ${layout.timeoutPending}, timeoutRunnable : ${layout.timeoutRunnable}")
        // The first report below 100 sets timeoutPending and posts showLoadFailed after 60000 ms.
        // Later reports skip this while the timer is pending, so the 60 s count from the first
        // report, and progress 0 also arms the timer.
        if (progress < 100) {
            if (!layout.timeoutPending) {
                layout.timeoutPending = true
                if (layout.timeoutRunnable == null) {
                    val timeoutRunnable = Runnable {
                        FinAppTrace.d(TAG, "timeoutRunnable")
                        layout.showLoadFailed()
                    }
                    mainHandler.postDelayed(timeoutRunnable, 60000L)
                    layout.timeoutRunnable = timeoutRunnable
                }
            }
        } else {
            layout.clearTimeout()
        }
    }
}
