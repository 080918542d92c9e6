/*
 * No-argument Kotlin function that turns off pull-to-refresh on the current page layout if one
 * exists; OnPageHideHandler turns it back on.
 */
package app.chat;

import kotlin.jvm.functions.Function0;

public class OnPageShowHandler implements Function0 {

    public final PageView page;

    public OnPageShowHandler(PageView page) {
        this.page = page;
    }

    @Override
    public Object invoke() {
        if (null != page.currentPage) {
            page.currentPage.disablePullRefresh();
        }
        return null;
    }

}
