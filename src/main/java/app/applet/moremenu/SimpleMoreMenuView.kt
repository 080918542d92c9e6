/*
 * A lighter more menu that swaps in its own layout and its own row style for the inner list. It
 * turns the about page, menu item layout and cancel background hooks into no-ops.
 */
package app.applet.moremenu

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.R

class SimpleMoreMenuView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : MoreMenuView(context, attrs, defStyleAttr) {

  override fun inflateLayout(): View {
    return inflate(context, R.layout.fin_applet_more_menu_normal, this)
  }

  override fun createInnerAdapter(): MoreMenuAdapter {
    return super.createInnerAdapter().apply {
      layoutRes = R.layout.fin_applet_item_more_menu_normal
    }
  }

  override fun openAboutPage() {
  }

  /**
   * This override is empty, so margins passed in by MenuLayoutUpdater are ignored and the layout
   * file's own spacing stands.
   */
  override fun layoutMenuItems(
    orientation: Int,
    innerMenuItemsLayoutParams: RelativeLayout.LayoutParams,
    innerMargin: Int,
    registerMenuItemsLayoutParams: RelativeLayout.LayoutParams,
    registerMargin: Int
  ) {

  }

  override fun setCancelBackground(color: Int) {

  }

}
