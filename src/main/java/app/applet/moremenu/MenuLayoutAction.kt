/*
 * A callable that asks the more menu to fetch registered items for the stored orientation, passing
 * the shared item list.
 */
package app.applet.moremenu

import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem

internal class MenuLayoutAction(
    private val moreMenu: MoreMenuView,
    private val orientation: Int,
    private val menuItems: ArrayList<MoreMenuItem>
) : () -> Unit {

    override fun invoke() {
        moreMenu.fetchRegisteredItems(orientation, menuItems)
    }

}
