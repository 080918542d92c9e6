/*
 * Publishes the bitmap to the shared Pictures/appName folder through MediaStore, for API 29 (Q)
 * and above. The row is inserted with IS_PENDING 1, the JPEG at quality 75 is written through the
 * returned URI, and the row is then updated to IS_PENDING 0, so other apps see the image only once
 * it is complete.
 */
package app.media.video

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File

class GalleryImageSaverQ(
    private val bitmap: Bitmap,
    private val view: DanmuPlayerView,
    private val callback: (Bitmap, File, Uri, Int, Int, Boolean) -> Unit) : (String, String) -> Uri
{
    override fun invoke(appName: String, filename: String): Uri {
        // MediaStore date columns take seconds, hence the division of the millisecond clock by
        // 1000.
        val time = System.currentTimeMillis() / 1000
        val values = ContentValues().apply {
            this.put(MediaStore.Images.Media.DISPLAY_NAME, filename)
            this.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            this.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + appName)
            this.put(MediaStore.Images.Media.IS_PENDING, 1)
            this.put(MediaStore.Images.Media.DATE_ADDED, time)
            this.put(MediaStore.Images.Media.DATE_MODIFIED, time)
        }
        val contentResolver: ContentResolver = view.context.contentResolver
        val uri: Uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        val stream = contentResolver.openOutputStream(uri)
        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
        stream?.close()
        values.clear()
        values.put(MediaStore.Images.Media.IS_PENDING, 0)
        contentResolver.update(uri, values, null, null)
        return uri
    }
}
