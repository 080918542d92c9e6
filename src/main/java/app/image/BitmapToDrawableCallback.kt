/*
 * Adapts a bitmap load callback to a drawable one. It wraps each successful bitmap in a
 * BitmapDrawable built with the image loader's context resources.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable

/**
 * bitmap转为drawable的回调
 */
internal class BitmapToDrawableCallback(
    private val imageLoader: ImageLoader,
    private val callback: DrawableLoadCallback
) : BitmapLoadCallback {
    override fun onLoadFailure() {
        callback.onLoadFailure()
    }

    override fun onLoadSuccess(result: Bitmap) {
        val drawable = imageLoader.getContext()?.let { context ->
            BitmapDrawable(context.resources, result)
        }
        // A missing context turns a loaded bitmap into a failure report.
        if (drawable == null) {
            callback.onLoadFailure()
        } else {
            callback.onLoadSuccess(drawable)
        }
    }
}
