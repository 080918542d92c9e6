/*
 * Base web view for the applet. The constructor turns on JavaScript, DOM storage, the database,
 * file and content access, media playback without a gesture and mixed-content compatibility.
 * setJsHandler exposes an IBridge to the page's script as the FinJSCore object through a
 * JsInterface wrapper. Scripts go the other way through loadJavaScript, which evaluates them
 * without a result callback. Scroll changes are forwarded to one optional listener after the
 * view's own handling.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.page.view.htmlweb.JsInterface;

import com.syvonix.lib.applet.interfaces.IBridge;

/**
 * 小程序中所有 WebView 的基类：页面 JS 通过 JsInterface 调用到 jsHandler
 */
public class FinWebView extends WebView {

    /**
     * 页面 JS 中原生接口对象的名字
     */
    public static final String JS_INTERFACE_NAME = "FinJSCore";

    private IBridge jsHandler;
    public OnScrollListener onScrollListener;

    public FinWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public FinWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    public String tag() {
        return "FinWebView";
    }

    public IBridge getJsHandler() {
        return jsHandler;
    }

    /**
     * Removing first means a new handler replaces the old one under the same name instead of being
     * added beside it, and passing null only detaches the page from the bridge. A page sees the
     * change only after it next loads, because WebView injects interfaces on load.
     */
    public void setJsHandler(IBridge bridgeHandler) {
        this.jsHandler = bridgeHandler;
        removeJavascriptInterface(JS_INTERFACE_NAME);
        if (bridgeHandler != null) {
            addJavascriptInterface(new JsInterface(bridgeHandler), JS_INTERFACE_NAME);
        }
    }

    public void loadJavaScript(String js) {
        evaluateJavascript(js, null);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        this.onScrollListener = listener;
    }

    public void setScrollBarEnabled(boolean vertical, boolean horizontal) {
        setVerticalScrollBarEnabled(vertical);
        setHorizontalScrollBarEnabled(horizontal);
    }

    /**
     * Widens WebView's protected method to public so other classes can read the total scrollable
     * height.
     */
    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OnScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
