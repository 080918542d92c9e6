/*
 * Plays a media-viewer video, serving it from a local cache file when one exists and otherwise
 * downloading it over HTTP(S) into a directory set by the caller. getVideoFilePath turns http and
 * https URLs into videoFileCacheDir plus a hash of the URL, and uses any other URL as a path
 * directly. loadVideo and getVideoFile both check for that file first and fall back to
 * downloadVideo. downloadVideo streams the response body on an OkHttp worker thread and posts the
 * result back to the view. The isDownloadingVideoFile flag and the shared call let release cancel
 * an unfinished download and delete its partial file.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.AttributeSet
import android.webkit.URLUtil
import android.widget.Toast
import app.applet.load.FinAppState
import app.image.BitmapLoadCallback
import app.image.ImageLoader
import app.network.http.setDebug
import app.network.http.allowAllMethods

import app.task.MD5Utils
import app.util.closeQuietly
import app.util.toastOnUiThread
import app.video.player.AbsVideoPlayer
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

internal class VideoPlayer
@JvmOverloads
constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AbsVideoPlayer<MediaViewerData>(context, attrs, defStyleAttr) {

    companion object {
        const val LOG_TAG = "VideoPlayer"
    }

    // True from the start of a download until its response handler ends; release reads it to
    // decide whether the current videoFile is incomplete and must be deleted.
    private var isDownloadingVideoFile = false
    // Only the latest request is kept, so a new download cancels the previous one before replacing
    // it.
    private var call: Call? = null

    /**
     * 视频文件缓存目录
     */
    var videoFileCacheDir: String? = null

    // Built once, on first use. The 100-second limits apply separately to connect, read and write,
    // and debug mode follows the app config, defaulting to off when no config is loaded.
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().apply {
            connectTimeout(100, TimeUnit.SECONDS)
            readTimeout(100, TimeUnit.SECONDS)
            writeTimeout(100, TimeUnit.SECONDS)
            setDebug(FinAppState.finAppConfig?.isDebugMode ?: false)
            allowAllMethods()
        }.build()
    }

    // The same URL always maps to the same name, which is what lets the existence checks in
    // loadVideo and getVideoFile find an earlier download.
    private fun getRemoteFileName(remoteUrl: String): String {
        return MD5Utils.getMD5String(remoteUrl)
    }

    // The call is cancelled before the file is deleted, and a file from a finished download is
    // kept as cache.
    override fun release() {
        super.release()
        FinAppTrace.d(LOG_TAG, "release $isDownloadingVideoFile")
        call?.cancel()
        if (isDownloadingVideoFile) {
            videoFile?.delete()
        }
    }

    // With cache dir "/c/" and an https URL, the result is "/c/" followed by the URL's hash. The
    // directory string is joined without adding a separator, so it must end with one.
    private fun getVideoFilePath(data: MediaViewerData?): String? {
        val src = data ?: return null
        val url = src.url
        if (TextUtils.isEmpty(url)) {
            return null
        }
        return if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            val fileName = getRemoteFileName(url)
            videoFileCacheDir + fileName
        } else {
            url
        }
    }

    override fun loadVideo() {
        val mvData = source?.source
        if (mvData == null) {
            Toast.makeText(context, R.string.fin_applet_get_video_failed, Toast.LENGTH_SHORT).show()
            return
        }
        // A null path becomes File(""), which does not exist, so control falls through to the
        // download.
        videoFile = File(getVideoFilePath(mvData) ?: "")
        FinAppTrace.d(LOG_TAG, "loadVideo ${videoFile?.exists()}")
        if (videoFile?.exists() == true) {
            startOnVideoFileExist()
            return
        }
        // Playback of the remote URL starts right away while the same URL downloads into the cache
        // in the background, so a later load finds the file. The download callback only tells the
        // user about a failure.
        showLoading()
        downloadVideo(object : VideoCallback {
            override fun onFailure() {
                context.toastOnUiThread(R.string.fin_applet_get_video_failed)
            }

            override fun onSuccess(file: File) {
                FinAppTrace.d(LOG_TAG, "loadVideo downloadVideo success")
            }
        })
        val url = mvData.url
        start(url ?: "")
    }

    // Unlike loadVideo, this does not stream; it hands the existing or downloaded File to the
    // callback.
    override fun getVideoFile(callback: VideoCallback) {
        val mvData = source?.source
        if (mvData == null) {
            callback.onFailure()
            return
        }
        videoFile = File(getVideoFilePath(mvData) ?: "")
        if (videoFile?.exists() == true) {
            callback.onSuccess(videoFile!!)
        } else {
            downloadVideo(callback)
        }
    }

    /**
     * 视频下载
     */
    override fun downloadVideo(callback: VideoCallback) {
        // Both callers reach this only after checking that source and its source are non-null.
        val mvData = source!!.source
        val remoteUrl = mvData.url
        if (videoFileCacheDir.isNullOrBlank()) {
            FinAppTrace.d(LOG_TAG, "videoFileCacheDir : $videoFileCacheDir")
            callback.onFailure()
            return
        }
        if (!URLUtil.isHttpUrl(remoteUrl) && !URLUtil.isHttpsUrl(remoteUrl)) {
            FinAppTrace.d(LOG_TAG, "remoteUrl is not http(s): $remoteUrl")
            callback.onFailure()
            return
        }

        // Set before the request is enqueued, so a release during the request deletes the partial
        // file.
        isDownloadingVideoFile = true
        call?.cancel()
        val request = Request.Builder().apply {
            url(remoteUrl)
        }.build()
        call = client.newCall(request)
        call!!.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                FinAppTrace.d(LOG_TAG, "onFailure : ${e.localizedMessage}")
                isDownloadingVideoFile = false
                callback.onFailure()
            }

            override fun onResponse(call: Call, response: Response) {
                val videoFileCacheDir = this@VideoPlayer.videoFileCacheDir!!
                val dir = File(videoFileCacheDir)
                // If the directory cannot be created, opening the output stream below throws an
                // IOException, which lands in the catch and reports failure.
                if (!dir.exists()) {
                    try {
                        dir.mkdirs()  //创建目录
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                var iS: InputStream? = null
                var oS: FileOutputStream? = null
                try {
                    iS = response.body!!.byteStream()
                    if (!response.isSuccessful) {
                        throw IOException("Unexpected status ${response.code}")
                    }
                    // The path is recomputed from the data captured when the download started, so
                    // it matches the one loadVideo checked even if the player's source has changed
                    // since.
                    val videoFilePath = getVideoFilePath(mvData) ?: ""
                    videoFile = File(videoFilePath)
                    oS = FileOutputStream(videoFile!!)
                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    val bytes = ByteArray(4096)
                    var len = iS.read(bytes)
                    while (len >= 0) {
                        oS.write(bytes, 0, len)
                        len = iS.read(bytes)
                    }
                    oS.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    // On an IO error the partial file is deleted and the field is nulled, so the
                    // posted callback reports failure.
                    videoFile?.delete()
                    videoFile = null
                } finally {
                    closeQuietly(iS, oS)
                }
                // The status code is logged. A non-2xx body is not kept as the cache file and is
                // reported as failure.
                FinAppTrace.d(LOG_TAG, "statusCode : ${response.code}")
                // OkHttp calls onResponse on a worker thread, so post moves the callback onto the
                // view's UI thread.
                post(object : Runnable {
                    override fun run() {
                        val file = videoFile
                        if (file == null) {
                            callback.onFailure()
                        } else {
                            callback.onSuccess(file)
                        }
                    }
                })
                // Cleared only after the post is queued, so a release before this point still
                // treats the file as in progress.
                isDownloadingVideoFile = false
            }
        })
    }

    // Closing the player also goes back when the view is hosted directly in an Activity.
    override fun onClose() {
        super.onClose()
        (context as? Activity)?.onBackPressed()
    }

    override fun loadThumbnail() {
        super.loadThumbnail()
        val data = source?.source ?: return
        // If the poster fails to load, the thumbnail view is hidden rather than left blank.
        ImageLoader.with(context).load(data.poster, object : BitmapLoadCallback {
            override fun onLoadSuccess(bitmap: Bitmap) {
                ivThumbnail.setImageBitmap(bitmap)
            }

            override fun onLoadFailure() {
                ivThumbnail.visibility = GONE
            }
        })
    }
}
