/*
 * Loads the image named by the cover's url into a GifImageView and reports the displayed size back
 * to the cover. A url that is neither a network url nor a base64 image url is first turned into a
 * local absolute path. ImageLoader hands back a file, whose bytes are checked for a GIF header to
 * choose animated or static display. Every view update is posted to the UI thread and ends with
 * notifyChanged, which reports 0 by 0 on failure. The callbacks change imageView.layoutParams,
 * which exist only once onAttached has added the view.
 */
package app.cover

import android.content.Context
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.FrameLayout
import app.applet.load.FinAppState
import app.async.AsyncRunner
import app.image.FileLoadCallback
import app.image.ImageLoader
import app.util.decodeBitmapFile
import app.util.isBase64ImageUrl
import app.util.isGifHeader
import app.util.orZero
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library.GifImageView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * 封面--图片
 */
class CoverImageAdapter(
    context: Context,
    private val coverImage: CoverView
) : CoverAdapter(context, coverImage, coverImage) {

    /**
     * Created once and reused for every load, so each new url replaces what the previous load
     * displayed.
     */
    private val imageView by lazy { GifImageView(context) }

    private val appConfig by lazy {
        FinAppState.appConfig
    }

    override fun onParamsChanged(coverParams: CoverParams) {
        // The url is read from cover.coverParams. A null url skips loading and leaves the current
        // image in place.
        cover.coverParams.url?.let {
            var url = it
            // Local paths are resolved to absolute files before loading.
            if (!URLUtil.isNetworkUrl(url) && !url.isBase64ImageUrl()) {
                url = appConfig.getLocalFileAbsolutePath(context, url)
            }
            ImageLoader.with(context).load(
                url,
                object : FileLoadCallback {
                    override fun onLoadSuccess(r: File) {
                        val file = r
                        FinAppTrace.d("CoverImageAdapter", "onLoadSuccess $url")
                        // Read the file data into bytes.
                        val bytes = try {
                            val inputStream = FileInputStream(file)
                            val outputStream = ByteArrayOutputStream()
                            val buffer = ByteArray(1024)
                            var len: Int
                            while (inputStream.read(buffer).also { len = it } != -1) {
                                outputStream.write(buffer, 0, len)
                            }
                            inputStream.close()
                            outputStream.close()
                            outputStream.toByteArray()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            null
                        }
                        // GIF data is played from the raw bytes; anything else is decoded as a
                        // bitmap.
                        if (bytes.isGifHeader()) {
                            AsyncRunner.runOnUiThread(context) {
                                // -1 equals MATCH_PARENT, so a successful load fills the container
                                // again after a failure collapsed it to 0.
                                imageView.layoutParams.width = -1
                                imageView.layoutParams.height = -1
                                // Clears any static bitmap from an earlier load before the GIF
                                // bytes are set. The reported size is the GIF's own frame size.
                                imageView.setImageBitmap(null)
                                imageView.setBytes(bytes)
                                imageView.startAnimation()
                                coverImage.notifyChanged(imageView.gifWidth, imageView.gifHeight)
                            }
                        } else {
                            // Decoding happens before the post, so only the view update runs on
                            // the UI thread. A null bitmap is reported as 0 by 0 through orZero.
                            val bitmap = file.decodeBitmapFile(null)
                            AsyncRunner.runOnUiThread(context) {
                                imageView.layoutParams.width = -1
                                imageView.layoutParams.height = -1
                                // Stops an animation left running from an earlier GIF load before
                                // the still image is shown.
                                imageView.stopAnimation()
                                imageView.setImageBitmap(bitmap)
                                coverImage.notifyChanged(bitmap?.width.orZero(), bitmap?.height.orZero())
                            }
                        }
                    }

                    override fun onLoadFailure() {
                        FinAppTrace.d("CoverImageAdapter", "onLoadFailure $url")
                        AsyncRunner.runOnUiThread(context) {
                            // Collapses the view to 0 by 0 so a failed load takes no space.
                            imageView.layoutParams.width = 0
                            imageView.layoutParams.height = 0
                            imageView.setImageBitmap(null)
                            imageView.stopAnimation()
                            coverImage.notifyChanged(0, 0)
                        }
                    }
                })
        }
    }

    override fun onAttached(contentView: FrameLayout) {
        contentView.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
}
