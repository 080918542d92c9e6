package app.task

import android.webkit.MimeTypeMap

object ExtensionUtil {
    /**
     * The file extension registered for a MIME type such as "image/png" (parameters after ";"
     * are ignored), or null when none is known.
     */
    @JvmStatic
    fun getExtension(mimeType: String?): String? {
        // "text/html; charset=utf-8" is looked up as "text/html". Null or blank input gives null.
        val type = mimeType?.substringBefore(";")?.trim()
        if (type.isNullOrEmpty()) {
            return null
        }
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(type)
    }
}
