/*
 * load runs its work inside doAsync. fetch turns the url into a file, and any exception becomes
 * null. The callback's type then decides whether the file is passed on as it is or decoded to a
 * Bitmap first. deliver posts to mainHandler and maps a null result to onLoadFailure. A single
 * instance is shared through with.
 */
package app.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import app.async.doAsync
import app.task.MD5Utils
import app.task.mainHandler
import app.util.getBase64Content
import app.util.isBase64ImageUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File

/**
 * Loads an image from a network url, a base64 data url or a local path (with or without
 * "file://"). Network and data images are kept in the cache dir under the MD5 of the url. The
 * callback type decides the result (FileLoadCallback, BitmapLoadCallback or
 * DrawableLoadCallback); results and failures are delivered on the main thread.
 */
class ImageLoader private constructor(private val context: Context) {

    companion object {
        @Volatile
        private var loader: ImageLoader? = null

        private val client: OkHttpClient by lazy { OkHttpClient() }

        fun with(context: Context): ImageLoader {
            return loader ?: synchronized(this) {
                // The volatile field is checked again inside the lock, so only one instance is
                // built; the application context is kept when there is one.
                loader ?: ImageLoader(context.applicationContext ?: context).also { loader = it }
            }
        }
    }

    fun getContext(): Context? = context

    fun load(url: String?, callback: LoadCallback<*>) {
        doAsync {
            val file = try {
                fetch(url)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // An unknown callback type fails at once. A drawable request decodes a bitmap and
            // hands it to the callback through BitmapToDrawableCallback.
            when (callback) {
                is FileLoadCallback -> deliver(file, callback)
                is BitmapLoadCallback -> deliver(file?.let { decode(it) }, callback)
                is DrawableLoadCallback ->
                    deliver(file?.let { decode(it) }, BitmapToDrawableCallback(this@ImageLoader, callback))
                else -> mainHandler.post { callback.onLoadFailure() }
            }
        }
    }

    private fun decode(file: File): Bitmap? = BitmapFactory.decodeFile(file.absolutePath)

    private fun <R> deliver(result: R?, callback: LoadCallback<R>) {
        mainHandler.post {
            if (result == null) callback.onLoadFailure() else callback.onLoadSuccess(result)
        }
    }

    private fun fetch(url: String?): File? {
        if (url.isNullOrBlank()) {
            return null
        }
        if (url.startsWith("http://") || url.startsWith("https://") || url.isBase64ImageUrl()) {
            val dir = File(context.cacheDir, "images").apply { mkdirs() }
            val cached = File(dir, MD5Utils.getMD5String(url))
            // A zero-length cache file counts as missing and is fetched again.
            if (cached.exists() && cached.length() > 0) {
                return cached
            }
            // Data urls are decoded in place. http urls are fetched synchronously on this thread,
            // and a non-2xx reply or a missing body returns null without writing the cache.
            val bytes = if (url.isBase64ImageUrl()) {
                Base64.decode(url.getBase64Content(), Base64.DEFAULT)
            } else {
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) null else response.body?.bytes()
                }
            } ?: return null
            cached.writeBytes(bytes)
            return cached
        }
        val file = File(url.removePrefix("file://"))
        return if (file.isFile) file else null
    }
}
