/*
 * Pushes the inner and registered item lists into their adapters. It then picks which lists and
 * divider are visible, and hands a margin for each list to the menu's layoutMenuItems. The four
 * cases depend only on which lists are empty, and each call to layoutMenus reaches layoutMenuItems
 * exactly once.
 */
package app.applet.moremenu

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem

class MenuLayoutUpdater(
  private val moreMenu: MoreMenuView,
  private val innerMenuItems: List<MoreMenuItem>,
  private val registeredMenuItems: List<MoreMenuItem>,
  private val orientation: Int
) {
  fun layoutMenus(context: Context) {
    moreMenu.innerMenuItemsAdapter.setMenus(innerMenuItems)
    moreMenu.registerMenuItemsAdapter.setMenus(registeredMenuItems)
    // Both casts assume the recycler views sit inside a RelativeLayout. Any other parent throws
    // ClassCastException.
    val moreMenuItemsLayoutParams = moreMenu.rvInnerMenuItems.layoutParams as RelativeLayout.LayoutParams
    val registerMenuItemsLayoutParams = moreMenu.rvRegisterMenuItems.layoutParams as RelativeLayout.LayoutParams
    if (registeredMenuItems.isEmpty()) {
      moreMenu.dividerRegisterMenuItems.visibility = View.GONE
      if (innerMenuItems.isEmpty()) {
        moreMenu.rvInnerMenuItems.visibility = View.GONE
        // With both lists empty, the register list stays INVISIBLE rather than GONE, so it still
        // takes up space and receives the dip40 margin.
        moreMenu.rvRegisterMenuItems.visibility = View.INVISIBLE
        moreMenu.layoutMenuItems(
            orientation,
            moreMenuItemsLayoutParams,
            moreMenu.dip20,
            registerMenuItemsLayoutParams,
            moreMenu.dip40
        )
      } else {
        moreMenu.rvInnerMenuItems.visibility = View.VISIBLE
        moreMenu.rvRegisterMenuItems.visibility = View.GONE
        moreMenu.layoutMenuItems(
            orientation,
            moreMenuItemsLayoutParams,
            moreMenu.dip40,
            registerMenuItemsLayoutParams,
            moreMenu.dip20
        )
      }
    } else {
      moreMenu.rvRegisterMenuItems.visibility = View.VISIBLE
      // Only registered items are present: the inner list and the divider hide, and the register
      // list gets the dip40 margin.
      if (innerMenuItems.isEmpty()) {
        moreMenu.rvInnerMenuItems.visibility = View.GONE
        moreMenu.dividerRegisterMenuItems.visibility = View.GONE
        moreMenu.layoutMenuItems(
            orientation,
            moreMenuItemsLayoutParams,
            moreMenu.dip20,
            registerMenuItemsLayoutParams,
            moreMenu.dip40
        )
      } else {
        moreMenu.rvInnerMenuItems.visibility = View.VISIBLE
        moreMenu.dividerRegisterMenuItems.visibility = View.VISIBLE
        // Both lists are shown, separated by the divider, and each gets the dip20 margin.
        moreMenu.layoutMenuItems(
            orientation,
            moreMenuItemsLayoutParams,
            moreMenu.dip20,
            registerMenuItemsLayoutParams,
            moreMenu.dip20
        )
      }
    }
  }
}
