package app.video.player2

import android.graphics.Bitmap

/**
 * Tags every bitmap with the source label "frame" before forwarding it.
 */
class FrameCallbackAdapter(private val callback: (Bitmap, String) -> Unit) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        // No frame could be taken from the stream: nothing to show.
        if (bitmap != null) callback(bitmap, "frame")
    }
}
