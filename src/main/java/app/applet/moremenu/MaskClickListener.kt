/*
 * Any click on the attached view calls the more menu's toggle.
 */
package app.applet.moremenu

import android.view.View

internal class MaskClickListener(private val view: MoreMenuView) : View.OnClickListener {
    override fun onClick(v: View) = view.toggle()
}
