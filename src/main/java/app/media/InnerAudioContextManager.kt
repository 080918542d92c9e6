/*
 * Keeps audio contexts in one list keyed by innerAudioContextId and drives each context's
 * MediaPlayer for the api layer. Each operation looks up the context by id and does nothing when
 * none matches. create replaces any context with the same id; play reuses the player, re-prepares
 * it after stop or loads a new src; destroy stops and releases the player before dropping the
 * context.
 */
package app.media

import android.media.PlaybackParams
import android.os.Build
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity

class InnerAudioContextManager(private val activity: FinAppHomeActivity) {

    /**
     * Public so the api layer can pause every context; entries are added only by create and
     * removed only by create and destroy.
     */
    val innerAudioContexts by lazy { mutableListOf<InnerAudioContext>() }

    fun create(
        id: String,
        src: String,
        startTime: Int,
        autoPlay: Boolean,
        loop: Boolean,
        volume: Float,
        playbackRate: Float,
    ) {
        destroy(id)
        // destroy releases only the first match; removeAll then drops any other entry with that
        // id, leaving at most one per id.
        innerAudioContexts.removeAll {
            it.innerAudioContextId == id
        }
        val innerAudioContext = InnerAudioContext(
            activity, id, src, startTime, autoPlay, loop, volume, playbackRate
        )
        innerAudioContexts.add(innerAudioContext)
    }

    fun play(
        id: String,
        src: String,
        startTime: Int,
        autoPlay: Boolean,
        loop: Boolean,
        volume: Float,
        playbackRate: Float,
    ) {
        val innerAudioContext = innerAudioContexts.find {
            it.innerAudioContextId == id
        }
        innerAudioContext ?: return
        try {
            // While seeking is set, play only logs and keeps no settings.
            if (innerAudioContext.seeking) {
                FinAppTrace.d("InnerAudioContext", "play ${innerAudioContext.seeking}")
            } else {
                innerAudioContext.startTimeSeconds = startTime
                innerAudioContext.autoPlay = true
                innerAudioContext.loop = loop
                innerAudioContext.volume = volume
                innerAudioContext.playbackRate = playbackRate
                // Same src after stop must be re-prepared, since a stopped MediaPlayer cannot
                // start again without preparing; a new src needs reset first, as setDataSource is
                // valid only on an idle player.
                if (innerAudioContext.src == src) {
                    if (innerAudioContext.stopped) {
                        innerAudioContext.mediaPlayer.reset()
                        innerAudioContext.mediaPlayer.setDataSource(innerAudioContext.resolveSource())
                        innerAudioContext.mediaPlayer.prepareAsync()
                    } else if (!innerAudioContext.mediaPlayer.isPlaying) {
                        innerAudioContext.play()
                    }
                } else {
                    innerAudioContext.src = src
                    innerAudioContext.mediaPlayer.reset()
                    innerAudioContext.mediaPlayer.setDataSource(innerAudioContext.resolveSource())
                    innerAudioContext.mediaPlayer.prepareAsync()
                }
                innerAudioContext.mediaPlayer.isLooping = loop
                innerAudioContext.mediaPlayer.setVolume(volume, volume)
                // PlaybackParams needs API 23; on older devices the rate is stored on the context
                // but not applied to the player.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    innerAudioContext.mediaPlayer.playbackParams = PlaybackParams()
                        .setSpeed(playbackRate)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stop(id: String) {
        innerAudioContexts.find {
            it.innerAudioContextId == id
        }?.let {
            it.mediaPlayer.stop()
            // stopped makes a later play with the same src reset and re-prepare the player instead
            // of calling play.
            it.stopped = true
            it.dispatchEvent("onStop", null)
        }
    }

    fun seek(id: String, position: Int) {
        innerAudioContexts.find {
            it.innerAudioContextId == id
        }?.seek(position)
    }

    fun destroy(id: String) {
        innerAudioContexts.find {
            it.innerAudioContextId == id
        }?.let {
            it.mediaPlayer.stop()
            it.mediaPlayer.release()
            // The context is removed from the list after release, so later calls with this id
            // find nothing.
            innerAudioContexts.remove(it)
            it.stopProgressUpdates()
            it.seeking = true
        }
    }

    fun pause(id: String) {
        innerAudioContexts.find {
            it.innerAudioContextId == id
        }?.pause()
    }
}
