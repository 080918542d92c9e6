/*
 * Sends each click on the about entry to MoreMenuView.openAboutPage.
 */
package app.applet.moremenu

import android.view.View

internal class AboutClickListener(private val view: MoreMenuView) : View.OnClickListener {
    override fun onClick(v: View) = view.openAboutPage()
}
