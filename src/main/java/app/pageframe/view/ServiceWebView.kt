/*
 * A FinWebView whose only change is that tag() returns the fixed name ServiceWebView.
 */
package app.pageframe.view

import android.content.Context
import com.syvonix.lib.applet.page.view.webview.FinWebView

/**
 * 小程序逻辑层（service.html）的 WebView
 */
class ServiceWebView(context: Context) : FinWebView(context) {
    override fun tag(): String {
        return "ServiceWebView"
    }
}
