/*
 * Shows the more menu on the UI thread, starting the content's show animation and the background
 * animator together.
 */
package app.applet.moremenu

import android.view.View
import app.async.AsyncRunner

internal class ShowMenuAction(private val moreMenu: MoreMenuView) : (() -> Unit) {
    override fun invoke() {
        AsyncRunner.runOnUiThread(moreMenu.context) {
            moreMenu.visibility = View.VISIBLE
            moreMenu.svContent.startAnimation(moreMenu.showAnimation)
            moreMenu.bgValueAnimator.start()
        }
    }

}
