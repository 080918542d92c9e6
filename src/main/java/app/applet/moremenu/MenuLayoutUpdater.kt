package app.applet.moremenu

import android.content.Context
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem

/**
 * Sets both adapters and chooses visibility and margins from which of the two lists are empty.
 */
class MenuLayoutUpdater(
  private val moreMenu: MoreMenuView,
  private val innerMenuItems: List<MoreMenuItem>,
  private val registeredMenuItems: List<MoreMenuItem>,
  private val orientation: Int
) {
  fun layoutMenus(context: Context) {
    moreMenu.innerAdapterOf().setMenus(innerMenuItems)
    moreMenu.registerAdapterOf().setMenus(registeredMenuItems)
    val moreMenuItemsLayoutParams = moreMenu.innerListOf().layoutParams as RelativeLayout.LayoutParams
    val registerMenuItemsLayoutParams = moreMenu.registerListOf().layoutParams as RelativeLayout.LayoutParams
    // The divider only makes sense between two non-empty lists, so it is hidden here.
    if (registeredMenuItems.isEmpty()) {
      moreMenu.dividerOf().visibility = View.GONE
      if (innerMenuItems.isEmpty()) {
        moreMenu.innerListOf().visibility = View.GONE
        // INVISIBLE rather than GONE keeps the registered list's space so the menu area is not
        // collapsed to nothing.
        moreMenu.registerListOf().visibility = View.INVISIBLE
        moreMenu.layoutMenuItems(
            orientation,
            moreMenuItemsLayoutParams,
            moreMenu.dip20Of(),
            registerMenuItemsLayoutParams,
            moreMenu.dip40Of()
        )
      } else {
        moreMenu.innerListOf().visibility = View.VISIBLE
        moreMenu.registerListOf().visibility = View.GONE
        moreMenu.layoutMenuItems(
            orientation,
            moreMenuItemsLayoutParams,
            moreMenu.dip40Of(),
            registerMenuItemsLayoutParams,
            moreMenu.dip20Of()
        )
      }
    } else {
      moreMenu.registerListOf().visibility = View.VISIBLE
      // Only registered items show: inner gets 20dp and registered 40dp.
      if (innerMenuItems.isEmpty()) {
        moreMenu.innerListOf().visibility = View.GONE
        moreMenu.dividerOf().visibility = View.GONE
        moreMenu.layoutMenuItems(
            orientation,
            moreMenuItemsLayoutParams,
            moreMenu.dip20Of(),
            registerMenuItemsLayoutParams,
            moreMenu.dip40Of()
        )
      } else {
        // Both lists show with the divider between them, each with a 20dp margin.
        moreMenu.innerListOf().visibility = View.VISIBLE
        moreMenu.dividerOf().visibility = View.VISIBLE
        moreMenu.layoutMenuItems(
            orientation,
            moreMenuItemsLayoutParams,
            moreMenu.dip20Of(),
            registerMenuItemsLayoutParams,
            moreMenu.dip20Of()
        )
      }
    }
  }
}
