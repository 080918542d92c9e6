/*
 * Extracts the frame at time 0 of a video as a cover bitmap, using MediaMetadataRetriever on
 * either a web URL or a local path.
 */
package app.video.player2

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.util.Patterns
import app.util.closeRetriever
import com.syvonix.lib.applet.client.FinAppTrace

class CoverFrameLoader(private val path: String) : () -> Bitmap? {
    override fun invoke(): Bitmap? {
        FinAppTrace.d("PlayerContext", "loadCover from path=$path")
        val retriever = MediaMetadataRetriever()
        // Strings matching the web URL pattern use the overload that takes a header map, here an
        // empty one.
        if (Patterns.WEB_URL.matcher(path).matches()) {
            retriever.setDataSource(path, emptyMap())
        } else {
            retriever.setDataSource(path)
        }
        val bitmap: Bitmap? = retriever.getFrameAtTime(0L)
        retriever.closeRetriever()
        return bitmap
    }
}
