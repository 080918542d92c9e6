/*
 * Binds one menu entry to a row: click handler, enabled look, title and icon. The icon comes from
 * the item's remote image when one is set, with relative paths joined to the API server, or else
 * from its drawable resource. Three open hooks let subclasses restyle the container when an icon
 * loads, when an image loads, or when none is found.
 */
package app.applet.moremenu

import android.view.View
import android.webkit.URLUtil
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.applet.load.FinAppState
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem

internal open class MenuViewHolder(itemView: View, private val onMenuItemClicked: (MoreMenuItem) -> Unit) : RecyclerView.ViewHolder(itemView) {

    private val flRoot: FrameLayout = itemView.findViewById(R.id.flRoot)
    protected val iconContainer: RelativeLayout = itemView.findViewById(R.id.rlIcon)
    val icon: ImageView = itemView.findViewById(R.id.ivIcon)
    private val title: TextView = itemView.findViewById(R.id.tvTitle)

    fun bindItem(menuItem: MoreMenuItem) {
        // The listener is set even for disabled items. A disabled flRoot does not perform clicks,
        // so the listener only fires for enabled rows.
        flRoot.setOnClickListener {
            onMenuItemClicked(menuItem)
        }
        if (menuItem.isEnable) {
            flRoot.isEnabled = true
            flRoot.alpha = 1F
            iconContainer.isEnabled = true
        } else {
            flRoot.isEnabled = false
            // Disabled items are dimmed to 56% opacity.
            flRoot.alpha = 0.56f
            iconContainer.isEnabled = false
        }
        title.text = menuItem.title

        if (menuItem.image.isEmpty()) {
            bindIcon(menuItem)
        } else {
            var imageUrl = menuItem.image
            // Relative image paths are resolved against the store's API server.
            if (!URLUtil.isNetworkUrl(imageUrl)) {
                // The strings are joined directly, with no separator added, so a path "/img/a.png"
                // becomes apiServer + "/img/a.png".
                imageUrl = FinAppState.finAppInfo.finStoreConfig.apiServer + imageUrl
            }
            LoadMenuIconAction(this, imageUrl, menuItem).invoke()
        }
    }

    fun bindIcon(item: MoreMenuItem) {
        // A missing or invalid resource id throws Resources.NotFoundException. It is caught here,
        // so the row hides its icon instead of crashing.
        val icon = try {
            ContextCompat.getDrawable(itemView.context, item.icon)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (icon == null) {
            this.icon.visibility = View.GONE
            onIconMissing()
        } else {
            this.icon.visibility = View.VISIBLE
            this.icon.setImageDrawable(icon)
            onIconLoaded()
        }
    }

    open fun onIconMissing() {

    }

    open fun onIconLoaded() {

    }

    open fun onImageLoaded() {

    }
}
