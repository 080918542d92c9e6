/*
 * A WebChromeClient subclass that passes each title and progress update to a ChromeCallback, after
 * HtmlWebChromeClient has handled it.
 */
package app.page.view.htmlweb

import android.webkit.WebView
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * WebChromeClient of the page's HTML layer; title and progress go to the callback.
 */
class ChromeClient(activity: FinAppHomeActivity, private val callback: ChromeCallback) : HtmlWebChromeClient(activity) {

    override fun onReceivedTitle(view: WebView?, title: String?) {
        // super runs first, so the base class's handling is done before the callback sees the
        // title.
        super.onReceivedTitle(view, title)
        callback.onReceivedTitle(view, title)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Progress is passed on unchanged, from 0 to 100 as WebView reports it.
        super.onProgressChanged(view, newProgress)
        callback.onProgressChanged(view, newProgress)
    }

    interface ChromeCallback {
        fun onReceivedTitle(webView: WebView?, title: String?)

        fun onProgressChanged(view: WebView?, progress: Int)
    }
}
