/*
 * Forwards clicks to the ErrorView's current callback as onRefresh, if one is set.
 */
package app.chat.tabbar

import android.view.View

internal class ErrorViewClickListener(private val errorView: ErrorView) : View.OnClickListener {

    override fun onClick(v: View?) {
        errorView.callback?.onRefresh()
    }

}
