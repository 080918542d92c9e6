/*
 * A holder variant that paints the icon container with a solid colour when an item has no
 * drawable. It resets the container to transparent once a local drawable or a remote image is
 * shown, and each override runs the base hook first.
 */
package app.applet.moremenu

import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem

internal class MenuNormalViewHolder(itemView: View, onMenuItemClicked: (MoreMenuItem) -> Unit) : MenuViewHolder(itemView, onMenuItemClicked) {

    override fun onIconLoaded() {
        super.onIconLoaded()
        iconContainer.setBackgroundResource(android.R.color.transparent)
    }

    override fun onIconMissing() {
        super.onIconMissing()
        iconContainer.setBackgroundResource(R.color.color_e6ecf6)
    }

    override fun onImageLoaded() {
        super.onImageLoaded()
        iconContainer.setBackgroundResource(android.R.color.transparent)
    }
}
