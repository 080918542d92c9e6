/*
 * Shows a loaded drawable in the given ImageView. The view is changed through
 * AsyncRunner.runOnUiThread, since views must be touched on the UI thread. A failed load leaves
 * the view as it was.
 */
package app.applet.load

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import app.async.AsyncRunner
import app.image.DrawableLoadCallback

/**
 * 加载图片并设置到 ImageView
 */
class ImageLoadCallback(private val context: Context, private val imageView: ImageView) : DrawableLoadCallback {

    override fun onLoadSuccess(drawable: Drawable) {
        AsyncRunner.runOnUiThread(context) { imageView.setImageDrawable(drawable) }
    }

    override fun onLoadFailure() {
        // Ignore
    }
}
