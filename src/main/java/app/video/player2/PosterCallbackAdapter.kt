/*
 * Adapts a bitmap load result to a (Bitmap, String) callback tagged "poster"; a failed load calls
 * nothing.
 */
package app.video.player2

import android.graphics.Bitmap
import app.image.BitmapLoadCallback

class PosterCallbackAdapter(private val callback: (Bitmap, String) -> Unit) : BitmapLoadCallback {
    override fun onLoadSuccess(bitmap: Bitmap) {
        callback(bitmap, "poster")
    }

    override fun onLoadFailure() {
    }
}
