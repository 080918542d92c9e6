/*
 * Wraps one MediaPlayer for a single audio context id, configures it from the constructor values
 * and prepares the source asynchronously. The listener classes call back into it, and each state
 * change is reported to the service layer through dispatchEvent as an onInnerAudio message. After
 * preparation, the prepared listener seeks to the start time and plays if autoPlay is set. While
 * playback runs, a progress runnable posted on the main handler emits onTimeUpdate every 200 ms
 * until stopProgressUpdates removes it.
 */
package app.media

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.webkit.URLUtil
import app.applet.load.FinAppState
import app.task.mainHandler
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class InnerAudioContext(private val activity: FinAppHomeActivity,
                        internal val innerAudioContextId: String,
                        var src: String,
                        var startTimeSeconds: Int,
                        var autoPlay: Boolean,
                        var loop: Boolean,
                        var volume: Float,
                        var playbackRate: Float) {
    /**
     * Read lazily from the shared app state, so it is first needed only when a local source path
     * is resolved.
     */
    private val appConfig: AppConfig by lazy { FinAppState.appConfig }

    val mediaPlayer = MediaPlayer()
    /**
     * While stopped or seeking is set, pause and seek return without acting; play clears stopped.
     */
    internal var stopped = false
    internal var seeking = false
    /**
     * Created on the first play and reused afterwards. The runnable reposts this same field, so
     * removing it here ends the chain.
     */
    var progressUpdater: Runnable? = null

    init {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaPlayer.setAudioAttributes(
                        AudioAttributes.Builder()
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                .build())
            } else {
                @Suppress("DEPRECATION")
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
            }
            mediaPlayer.isLooping = loop
            mediaPlayer.setVolume(volume, volume)
            mediaPlayer.setOnInfoListener(InnerAudioInfoListener(this))
            mediaPlayer.setOnErrorListener(InnerAudioErrorListener(this))
            mediaPlayer.setOnCompletionListener(InnerAudioCompletionListener(this))
            mediaPlayer.setOnSeekCompleteListener(InnerAudioSeekListener(this))
            mediaPlayer.setOnPreparedListener(InnerAudioPreparedListener(this))
            // An empty source skips setDataSource and prepareAsync, so no prepared callback,
            // onCanplay or autoplay follows. Any exception in this block is only printed.
            if (resolveSource().isNotEmpty()) {
                mediaPlayer.setDataSource(resolveSource())
                // Playback speed can be set this way only from API 23; on older devices
                // playbackRate has no effect here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mediaPlayer.playbackParams = PlaybackParams().setSpeed(playbackRate)
                }
                mediaPlayer.prepareAsync()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    internal fun resolveSource(): String = when {
        src.isEmpty() -> ""
        URLUtil.isNetworkUrl(src) -> src
        src.startsWith("finfile://usr/") -> appConfig.getUserDataFileAbsolutePath(activity, src)
        src.startsWith("finfile://") -> appConfig.getFinFileAbsolutePath(activity, src)
        else -> appConfig.getMiniAppSourcePath(activity) + src.removePrefix("/")
    }

    fun pause() {
        if (stopped || seeking) {
            return
        }
        // Skips the pause and its onPause event when nothing is playing.
        if (!mediaPlayer.isPlaying) {
            return
        }
        mediaPlayer.pause()
        dispatchEvent("onPause")
        stopProgressUpdates()
    }

    fun play() {
        mediaPlayer.start()
        stopped = false
        dispatchEvent("onPlay")
        // Removing any pending update before posting keeps a single 200 ms chain even when play is
        // called repeatedly.
        stopProgressUpdates()
        if (progressUpdater == null) {
            progressUpdater = InnerAudioProgressRunnable(this)
        }
        mainHandler.postDelayed(progressUpdater!!, 200)
    }

    fun seek(positionSeconds: Int) {
        if (stopped || seeking) {
            return
        }
        dispatchEvent("onSeeking")
        // For example, 90 seconds becomes 90000 ms; the seek listener sends onSeeked later.
        mediaPlayer.seekTo(positionSeconds * 1000)
    }

    fun stopProgressUpdates() {
        progressUpdater?.apply {
            mainHandler.removeCallbacks(this)
        }
    }

    fun notifyError(errCode: Int, errMsg: String) {
        dispatchEvent(
                "onError",
                JSONObject().put("errCode", errCode).put("errMsg", errMsg)
        )
    }

    fun dispatchEvent(method: String, param: JSONObject? = null) {
        // The payload is turned into a string before it is nested, so data carries JSON text. A
        // call with no param sends data "{}" along with the method and the context id.
        val paramsForService =
                JSONObject()
                        .put("method", method)
                        .put("data", (param ?: JSONObject()).toString())
                        .put("innerAudioContextId", innerAudioContextId)
        FinAppTrace.d("InnerAudioContext", "onInnerAudio $paramsForService")
        activity.notifyServiceSubscribeHandler(
                "onInnerAudio",
                paramsForService.toString(),
                0
        )
    }
}
