/*
 * Kotlin one-argument function that unboxes its argument as an int page id and hides that page.
 */
package app.chat;

import kotlin.jvm.functions.Function1;

public class ChatPageIntHandler implements Function1 {

    public final PageView page;

    public ChatPageIntHandler(PageView page) {
        this.page = page;
    }

    @Override
    public Object invoke(Object o) {
        PageView.hidePageById(page, (int) o);
        return null;
    }

}
