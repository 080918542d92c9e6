/*
 * A RecyclerView adapter over its own list of menu items, which setMenus clears and refills before
 * redrawing. The layoutRes property picks both the row layout and the holder class. It only takes
 * effect for holders created after it is set.
 */
package app.applet.moremenu

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem

class MoreMenuAdapter(
        private val context: Context,
        private val onMenuItemClicked: (MoreMenuItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val menus by lazy {
        mutableListOf<MoreMenuItem>()
    }

    @LayoutRes
    var layoutRes: Int = R.layout.fin_applet_item_more_menu

    fun setMenus(menus: List<MoreMenuItem>) {
        this.menus.clear()
        this.menus.addAll(menus)
        // Redraws every row and does no diffing.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = menus.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MenuViewHolder).bindItem(menus[position])
    }

    /**
     * viewType is ignored, so every row uses the current layoutRes. Unknown layouts get the plain
     * MenuViewHolder, which needs the same view ids.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (layoutRes) {
        R.layout.fin_applet_item_more_menu -> MenuViewHolder(
            LayoutInflater.from(context).inflate(layoutRes, null),
            onMenuItemClicked = onMenuItemClicked
        )
        R.layout.fin_applet_item_more_menu_normal -> MenuNormalViewHolder(
            LayoutInflater.from(context).inflate(layoutRes, null),
            onMenuItemClicked = onMenuItemClicked
        )
        else -> MenuViewHolder(
            LayoutInflater.from(context).inflate(layoutRes, null),
            onMenuItemClicked = onMenuItemClicked
        )
    }
}
