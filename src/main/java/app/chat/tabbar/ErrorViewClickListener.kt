package app.chat.tabbar

import android.view.View
import app.chat.PageLayout

internal class ErrorViewClickListener(private val errorView: ErrorView) : View.OnClickListener {

    override fun onClick(v: View?) {
        // Only a ReloadCallback is expected; any other Callback fails the cast.
        errorView.callback?.let {
            PageLayout.reloadLastPage((it as PageLayout.ReloadCallback).pageLayout)
        }
    }

}
