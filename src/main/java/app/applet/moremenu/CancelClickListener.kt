package app.applet.moremenu

import android.view.View

/**
 * Despite its name, this listener opens the about page rather than closing the menu.
 */
internal class CancelClickListener(private val view: MoreMenuView) : View.OnClickListener {
    override fun onClick(v: View) = view.openAboutPage()
}
