/*
 * Click listener that casts the page's context to FinAppHomeActivity and forwards the click to its
 * navigation-bar close handler; the page must live in that activity.
 */
package app.chat;

import android.view.View;

import com.syvonix.lib.applet.main.FinAppHomeActivity;

public class NavCloseClickListener implements View.OnClickListener {

    public final PageView page;

    public NavCloseClickListener(PageView page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        ((FinAppHomeActivity) page.getContext()).onNavigationBarCloseButtonClicked();
    }
}
