/*
 * Web view client for HTML pages that screens each navigation through the shared domain checker
 * before the WebView may load it. onPageStarted records the URL being loaded in currentUrl, which
 * isNewPage later compares against. Both page callbacks also inject a small script that marks the
 * page environment and ensures a stub bridge object exists. Both shouldOverrideUrlLoading
 * overloads run checkDomainAndLoad first, then let the WebView load URLs that differ from the
 * current page.
 */
package app.page.view.htmlweb;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import app.applet.load.FinAppState;
import app.domain.CheckResult;
import app.domain.DomainChecker;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;

public class FinHTMLWebViewClient extends FinUIWebViewClient {

    /**
     * URL passed to the latest onPageStarted; null until the first page starts.
     */
    public String currentUrl;

    public FinHTMLWebViewClient(AppConfig appConfig, PageEventListener listener) {
        super(appConfig, listener);
    }

    /**
     * Returns false while no page has started, so the first navigation falls through to the
     * superclass; otherwise true for any URL not equal to the current one, e.g. current a.html and
     * new b.html gives true.
     */
    public final boolean isNewPage(String newUrl) {
        if (currentUrl == null) {
            return false;
        }
        return !currentUrl.equals(newUrl);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (view != null) {
            // The script sets window.__fcjs_environment and, only if the page has no bridge object
            // yet, installs one whose subscribeHandle does nothing; the result only goes to the
            // logging callback.
            view.evaluateJavascript("window.__fcjs_environment='miniprogram'; if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}", new JsResultCallback(this));
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Recorded before super runs so isNewPage already compares against the page now loading.
        this.currentUrl = url;
        if (view != null) {
            view.evaluateJavascript("window.__fcjs_environment='miniprogram'; if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}", new JsResultCallback(this));
        }
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        FinAppTrace.d("FinHTMLWebViewClient", "shouldOverrideUrlLoading url : " + url);
        boolean handled = checkDomainAndLoad(view, url);
        if (handled) {
            return true;
        }

        if (isNewPage(url)) {
            return false;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Returns true when the navigation has been dealt with here. A null view or URL, or no checker
     * installed in FinAppState, yields false so the caller continues normally. A URL the checker
     * rejects is replaced by the page URL DomainChecker builds from the result; an accepted one is
     * handed to openUrl, whose boolean becomes the answer.
     */
    public final boolean checkDomainAndLoad(WebView view, String url) {
        if (view == null || url == null) {
            return false;
        }

        DomainChecker domainChecker = FinAppState.domainChecker;
        if (domainChecker == null) {
            FinAppTrace.e("FinHTMLWebViewClient", "domainChecker not set");
            return false;
        }

        CheckResult checkResult = domainChecker.checkUrl(url);
        if (!checkResult.isLegal()) {
            String newUrl = DomainChecker.Companion.pageUrlFor(checkResult);
            view.loadUrl(newUrl);
            return true;
        }
        return domainChecker.openUrl(view.getContext(), url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = null;
        // request.getUrl exists only from Lollipop; below it uri stays null and the superclass
        // decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            uri = request.getUrl();
        }
        if (uri == null) {
            return super.shouldOverrideUrlLoading(view, request);
        }

        String url = uri.toString();
        FinAppTrace.d("FinHTMLWebViewClient", "shouldOverrideUrlLoading request url : " + url);
        boolean handled = checkDomainAndLoad(view, url);
        if (handled) {
            return true;
        }

        if (isNewPage(url)) {
            return false;
        }

        return super.shouldOverrideUrlLoading(view, request);
    }

}
