/*
 * Click listener that toggles the page's more menu open or closed.
 */
package app.chat;

import android.view.View;

public class BackClickListener implements View.OnClickListener {

    public final PageView page;

    public BackClickListener(PageView page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        page.moreMenu.toggle();
    }
}
