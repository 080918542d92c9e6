/*
 * Supplies the more menu with the page's path, web view id and current URL, reading each from the
 * PageView at call time.
 */
package app.chat;

import android.view.View;

import app.page.view.htmlweb.HtmlWebLayout;
import app.applet.moremenu.MoreMenuView;

public class WebLayoutInfoProvider implements MoreMenuView.MoreMenuListener {

    public final PageView page;

    public WebLayoutInfoProvider(PageView page) {
        this.page = page;
    }

    @Override
    public String getPagePath() {
        return page.getPagePath();
    }

    @Override
    public int getWebViewId() {
        return page.getWebViewId();
    }

    @Override
    public String getCurrentUrl() {
        // Null is returned when no page is current or its HTML web layout is not visible, so a URL
        // is only reported while that layout is showing.
        final PageLayout currentPage = page.currentPage;
        if (null == currentPage) {
            return null;
        }

        final HtmlWebLayout htmlWebLayout = currentPage.getHtmlWebLayout();
        if (htmlWebLayout.getVisibility() != View.VISIBLE) {
            return null;
        }

        return htmlWebLayout.getUrl();
    }
}
