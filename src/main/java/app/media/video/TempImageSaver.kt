/*
 * Saves the frame as a JPEG at quality 75 under the mini app temp path, named by the current
 * millisecond time, and passes the file, its FinAppletFileProvider URI, the bitmap size and true
 * to the callback. The view's context must be a FinAppHomeActivity.
 */
package app.media.video

import android.graphics.Bitmap
import android.net.Uri
import app.util.createCachedValue
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import java.io.File
import java.io.FileOutputStream

class TempImageSaver(
    private val bitmap: Bitmap,
    private val view: DanmuPlayerView,
    private val callback: (Bitmap, File, Uri, Int, Int, Boolean) -> Unit) : () -> Unit
{
    override fun invoke() {
        val galleryFilename = System.currentTimeMillis().toString() + ".jpg"
        // The file path is fixed before the save starts, so the name reflects the time of the
        // call.
        val tempFile = File((view.context as FinAppHomeActivity).mAppConfig.getMiniAppTempPath(view.context), galleryFilename)
        createCachedValue {
            if (tempFile.parentFile?.exists() != true) tempFile.parentFile?.mkdirs()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, FileOutputStream(tempFile))
            tempFile
        }.setOnSuccess { file: File ->
            val uri = FinAppletFileProvider.getFileUri(view.context, file)
            callback(bitmap, file, uri, bitmap.width, bitmap.height, true)
        }.start()
    }
}
