/*
 * Kotlin one-argument function that unboxes an int page id and refreshes that page.
 */
package app.chat;

import kotlin.jvm.functions.Function1;

public class OnPageInsetHandler implements Function1 {

    public final PageView page;

    public OnPageInsetHandler(PageView page) {
        this.page = page;
    }

    @Override
    public Object invoke(Object o) {
        PageView.refreshPageById(page, (int) o);
        return null;
    }

}
