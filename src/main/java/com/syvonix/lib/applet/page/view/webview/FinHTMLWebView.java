/*
 * A web view that sends every load through a domain checker and delays repeated loads of the same
 * URL. loadUrlThrottled decides whether to load now or later, and both paths end in
 * loadUrlChecked. That method consults FinAppState.domainChecker and then loads the URL, leaves it
 * to the checker's openUrl, or loads a replacement page for a rejected URL. currentUrl and
 * lastLoadTime record each load and feed the next throttle check.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.content.Context;
import android.util.AttributeSet;

import app.applet.load.FinAppState;
import app.domain.CheckResult;
import app.domain.DomainChecker;
import app.page.view.htmlweb.SwipeableWebView;

import com.syvonix.lib.applet.client.FinAppTrace;

public class FinHTMLWebView extends SwipeableWebView {

    /**
     * These start at 0 and null, so the first call to loadUrlThrottled with a non-null url always
     * loads immediately.
     */
    public long lastLoadTime;
    public String currentUrl;

    public FinHTMLWebView(Context context) {
        super(context);
    }

    public FinHTMLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String tag() {
        return "FinHTMLWebView";
    }

    public void loadUrlThrottled(String url) {
        final long now = System.currentTimeMillis();
        final long delta = now - lastLoadTime;
        // The same URL requested again within 300 ms is loaded once the interval has passed
        if (url.equals(currentUrl) && delta < 300) {
            stopLoading();
            // For example, a repeat 120 ms after the last load stops the load in progress and
            // schedules the same URL 180 ms later.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    doLoadUrl(FinHTMLWebView.this, url);
                }
            }, 300 - delta);
        } else {
            loadUrlChecked(url);
        }
    }

    public static void doLoadUrl(FinHTMLWebView webView, String url) {
        webView.loadUrlChecked(url);
    }

    /**
     * Without a domain checker the call only logs, and neither the page nor currentUrl changes.
     */
    public final void loadUrlChecked(String url) {
        DomainChecker domainChecker = FinAppState.domainChecker;
        if (domainChecker == null) {
            FinAppTrace.e(tag(), "domainChecker not set");
            return;
        }
        CheckResult result = domainChecker.checkUrl(url);
        if (result.isLegal()) {
            boolean shouldOverride = domainChecker.openUrl(getContext(), url);
            // When openUrl returns true, the view skips the load and leaves currentUrl and
            // lastLoadTime unchanged.
            if (!shouldOverride) {
                currentUrl = url;
                lastLoadTime = System.currentTimeMillis();
                loadUrl(url);
            }
        } else {
            // A rejected URL is replaced by the page derived from the check result, and that
            // replacement becomes currentUrl for later throttle checks.
            String newUrl = DomainChecker.Companion.pageUrlFor(result);
            currentUrl = newUrl;
            lastLoadTime = System.currentTimeMillis();
            loadUrl(newUrl);
        }
    }

}
