/*
 * Loads a menu item's remote icon into its view holder and shows it on success. On failure it
 * retries, then falls back to the item's bundled drawable through bindIcon.
 */
package app.applet.moremenu

import android.graphics.Bitmap
import android.view.View
import app.image.BitmapLoadCallback
import app.image.ImageLoader
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem

internal class LoadMenuIconAction(
    private val holder: MenuViewHolder,
    private val imageUrl: String,
    private val menuItem: MoreMenuItem
) : (() -> Unit) {

    /**
     * Counts failed attempts and is kept across recursive invokes, so the retries share one count.
     * Failures at 0, 1 and 2 retry, and the failure at 3 falls back, giving at most four load
     * attempts.
     */
    private var retryTimes = 0

    override fun invoke() {
        ImageLoader.with(holder.itemView.context).load(imageUrl, object : BitmapLoadCallback {
            override fun onLoadSuccess(data: Bitmap) {
                val bitmap = data as Bitmap
                holder.icon.visibility = View.VISIBLE
                holder.icon.setImageBitmap(bitmap)
                // Lets subclasses restyle the icon container once a remote image is shown.
                holder.onImageLoaded()
            }

            override fun onLoadFailure() {
                FinAppTrace.d("MoreMenu", "onLoadFailure : $retryTimes")
                // Retry up to three times, then fall back to the item's local icon.
                if (retryTimes < 3) {
                    retryTimes++
                    invoke()
                } else {
                    holder.bindIcon(menuItem)
                }
            }
        })
    }

}
