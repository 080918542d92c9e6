package app.video.player

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap

/**
 * One item picked through a content chooser, known by its uri.
 */
class MediaDataItem(private val uri: Uri) {

    fun getUri(): Uri = uri

    /**
     * The display name the provider gives, else the last path segment.
     */
    fun getName(context: Context): String? {
        if (uri.scheme == "content") {
            runCatching {
                context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                    if (it.moveToFirst()) {
                        it.getString(0)?.let { name -> return name }
                    }
                }
            }
        }
        return uri.lastPathSegment
    }

    /**
     * The type the provider gives, else the one the file extension maps to.
     */
    fun getMimeType(context: Context): String? {
        if (uri.scheme == "content") {
            runCatching { context.contentResolver.getType(uri) }.getOrNull()?.let { return it }
        }
        val extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }

    companion object {
        /**
         * The items of the intent's clip data, else its data uri; null when there is no intent.
         */
        @JvmStatic
        fun fromIntent(intent: Intent?): List<MediaDataItem>? {
            intent ?: return null
            val items = ArrayList<MediaDataItem>()
            val clipData = intent.clipData
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i).uri?.let { items.add(MediaDataItem(it)) }
                }
            } else {
                intent.data?.let { items.add(MediaDataItem(it)) }
            }
            return items
        }
    }
}
