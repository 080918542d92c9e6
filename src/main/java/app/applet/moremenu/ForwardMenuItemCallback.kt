/*
 * Receives the result of a web view script evaluation and puts a forward entry at the head of the
 * shared menu list. The entry is enabled or disabled according to that result. It then runs the
 * layout action so the menu is rebuilt with the new entry.
 */
package app.applet.moremenu

import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem

internal class ForwardMenuItemCallback<T>(
    private val view: MoreMenuView,
    private val menuItems: ArrayList<MoreMenuItem>,
    private val layoutAction: MenuLayoutAction
) : ValueCallback<T> {

    // The forward item is only enabled when the page reports "true".
    override fun onReceiveValue(value: T) {
        // The cast is unchecked. A null value compares unequal to "true", so it takes the disabled
        // branch.
        if (value as String? == "true") {
            menuItems.add(
                0, MoreMenuItem(
                    R.id.fin_applet_more_menu_item_forward,
                    R.drawable.fin_applet_more_menu_item_forward,
                    view.context.getString(R.string.fin_applet_more_menu_forward)
                )
            )
        } else {
            menuItems.add(
                0, MoreMenuItem(
                    R.id.fin_applet_more_menu_item_forward,
                    R.drawable.fin_applet_more_menu_item_forward,
                    view.context.getString(R.string.fin_applet_more_menu_forward),
                    false
                )
            )
        }
        layoutAction()
    }
}
