/*
 * Writes the bitmap as a JPEG at quality 75 to the given file, creating missing parent folders
 * first, and returns a URI for it: a FinAppletFileProvider URI from API 24 (N) on, a plain file
 * URI below that.
 */
package app.media.video

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import java.io.File
import java.io.FileOutputStream

class GalleryImageSaverLegacy(
    private val bitmap: Bitmap,
    private val view: DanmuPlayerView,
    private val callback: (Bitmap, File, Uri, Int, Int, Boolean) -> Unit) : (File) -> Uri
{
    override fun invoke(tempFile: File): Uri {
        if (tempFile.parentFile?.exists() != true) tempFile.parentFile?.mkdirs()
        FileOutputStream(tempFile).apply {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, this)
            this.close()
        }
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FinAppletFileProvider.getFileUri(view.context, tempFile)
        } else {
            Uri.fromFile(tempFile)
        }
        return uri
    }
}
