package app.chat

import android.content.Context
import android.webkit.URLUtil
import app.image.FileLoadCallback
import app.image.ImageLoader
import app.util.encodeFileToBase64
import app.util.getFileExtension
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.rest.model.Package
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException

class PageEventHandler(private val appConfig: AppConfig, private val pageCore: PageLayout, val onEventListener: OnEventListener) {
    private val contextLazy = lazy { pageCore.context }

    fun loadImage(event: String, json: String?) {
        val eventSender = ImageEventSender(event)

        if (json.isNullOrBlank()) {
            eventSender.send()
            return
        }

        try {
            val src = JSONObject(json).optString("src")
            if (src.isNullOrBlank()) {
                eventSender.send(src)
                return
            }

            val ext = src.getFileExtension()

            if (URLUtil.isNetworkUrl(src)) {
                val handler = ImageLoadHandler(eventSender, src, ext)
                ImageLoader.with(context).load(src, handler)
            } else {
                val data = if (src.startsWith("finfile://")) {
                    encodeFileToBase64(File(appConfig.getFinFileAbsolutePath(context, src)))
                } else {
                    val sourcePath = appConfig.getMiniAppSourcePath(context)
                    // The path is joined by plain concatenation after dropping a leading slash, so
                    // "/img/a.png" lands under sourcePath only when sourcePath ends with a
                    // separator.
                    val file = File(sourcePath + src.removePrefix("/"))
                    // Paths that resolve outside the source directory get a reply carrying src and
                    // extension but no file data.
                    if (!isWithin(File(sourcePath), file)) {
                        eventSender.send(src, ext)
                        return
                    }
                    encodeFileToBase64(file)
                }
                eventSender.send(src, ext, data)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            eventSender.send()
        }
    }

    fun notifyPackageLoad(packages: List<Package>) = onEventListener.notifyServiceLoadPackageJs(packages)

    private fun isWithin(base: File, file: File): Boolean {
        return try {
            val basePath = base.canonicalPath
            val path = file.canonicalPath
            // Canonical paths resolve .. and symlinks, so base /a/src with file /a/src/../x
            // becomes /a/x and fails. The separator suffix stops /a/src2 from matching /a/src.
            path == basePath || path.startsWith(basePath + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    inner class ImageEventSender(private val event: String) {
        fun send(src: String? = null, ext: String? = null, data: String? = null) {
            // src is left out of the JSON when null, because JSONObject.put removes a key given
            // null, while data is always a data URI string.
            pageCore.subscribeHandler(event, JSONObject()
                .put("src", src)
                .put("data", "data:image/$ext;base64,$data")
                .toString())
        }
    }

    /**
     * Handle the image loading
     */
    private class ImageLoadHandler(private val sender: ImageEventSender, private val src: String, private val extension: String?) : FileLoadCallback {
        // Invoked when image load failed
        override fun onLoadFailure() {
            sender.send(src, extension)
        }

        // Invoked when image loaded
        override fun onLoadSuccess(r: File) {
            val data = encodeFileToBase64(r)
            sender.send(src, extension, data)
        }
    }

    /**
     * This is resolved from pageCore on first use, so the layout's context is read only when an
     * image is loaded.
     */
    private val context by contextLazy
}
