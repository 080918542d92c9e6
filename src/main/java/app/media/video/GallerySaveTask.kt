/*
 * Saves a captured frame to the public gallery and reports the result. The folder name is the app
 * label, read from its label resource or, if that throws, from the package manager; the file name
 * is the current millisecond time plus .jpg. API 29 and up go through GalleryImageSaverQ with only
 * the name, and older versions write the file through GalleryImageSaverLegacy. A media scan is
 * then requested, and the callback gets the file, the URI, the size and false, with errors going
 * to CaptureErrorLogger.
 */
package app.media.video

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import app.util.createCachedValue
import java.io.File

class GallerySaveTask(
    private val bitmap: Bitmap,
    private val saveToGalleryQAndAbove: GalleryImageSaverQ,
    private val saveToGalleryQBelow: GalleryImageSaverLegacy,
    private val view: DanmuPlayerView,
    private val callback: (Bitmap, File, Uri, Int, Int, Boolean) -> Unit) : () -> Unit
{
    override fun invoke() {
        createCachedValue {
            val appName = try {
                view.context.getString(view.context.applicationInfo.labelRes)
            } catch (ex: Throwable) {
                view.context.packageManager.getApplicationLabel(
                    view.context.packageManager.getApplicationInfo(view.context.packageName, 0)
                ).toString() ?: "ScreenShots"
            }
            val appFolder = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                appName
            )
            val galleryFilename = System.currentTimeMillis().toString() + ".jpg"
            val tempFile = File(appFolder, galleryFilename)
            // On API 29 and up tempFile is used only for its name and the reported path; the image
            // itself is stored through MediaStore.
            val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveToGalleryQAndAbove(appName, tempFile.name)
            } else saveToGalleryQBelow(tempFile)
            view.context.sendBroadcast(Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", uri))
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                MediaScannerConnection.scanFile(
                    view.context, arrayOf(tempFile.absolutePath), arrayOf("image/jpeg"), MediaScanListener)
            }
            Pair(tempFile, uri)
        }.setOnSuccess { result ->
            callback(bitmap, result.first, result.second, bitmap.width, bitmap.height, false)
        }.setOnError(CaptureErrorLogger).start()
    }
}
