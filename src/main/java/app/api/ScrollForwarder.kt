package app.api

import com.syvonix.lib.applet.modules.webview.FinAppletWebView
import com.syvonix.lib.applet.page.view.webview.FinWebView

/**
 * 滚动转发器  param: [webView] FinAppletWebView
 * */
internal class ScrollForwarder(private val webView : FinAppletWebView) : FinWebView.OnScrollListener {
    /**
     * 滚动监听方法，将滚动事件进行转发
     * @param scrollX X轴偏移量
     * @param scrollY Y轴偏移量
     * @param oldScrollX 上一次X轴偏移值
     * @param oldScrollY 上一次Y轴偏移值
     * */
    override fun onScrollChanged(scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Does nothing while no listener is set, since the call is skipped on null.
        webView.scrollListener?.onScrollChanged(scrollX, scrollY, oldScrollX, oldScrollY)
    }
}
