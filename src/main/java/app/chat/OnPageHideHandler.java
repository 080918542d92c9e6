/*
 * No-argument Kotlin function that re-enables pull-to-refresh on the current page layout when
 * configured, doing nothing if no page is current.
 */
package app.chat;

import kotlin.jvm.functions.Function0;

public class OnPageHideHandler implements Function0 {

    public final PageView page;

    public OnPageHideHandler(PageView page) {
        this.page = page;
    }

    @Override
    public Object invoke() {
        if (null != page.currentPage) {
            page.currentPage.enablePullRefreshIfConfigured();
        }
        return null;
    }

}
