/*
 * Declares a page's video player as its callers see it: read-only values for size, timing, state
 * and owner; commands that drive playback and rendering; and add/remove pairs for state and
 * progress listeners.
 */
package app.video.player2

import android.view.Surface

/**
 * A page's video player as its views and event reporters see it.
 */
interface VideoPlayer {

    val duration: Int

    val pageID: Int

    val playerId: String

    val state: Int

    val videoHeight: Int

    val videoWidth: Int

    val isInBackground: Boolean

    val isMuted: Boolean

    val isPlaying: Boolean

    val currentPosition: Int

    fun pause()

    fun release()

    fun start()

    fun stop()

    fun resume()

    fun setMuted(isMuted: Boolean)

    fun seekTo(i: Int)

    fun setSurface(surface: Surface)

    fun loadCover(url: String?)

    fun addStateListener(callback: PlayerStateListener)

    fun removeStateListener(callback: PlayerStateListener)

    fun addProgressListener(callback: PlayerProgressListener)

    fun removeProgressListener(callback: PlayerProgressListener)

    /**
     * A background listener has only an add method here, unlike the state and progress listeners.
     */
    fun addBackgroundListener(listener: PlayerBackgroundListener)

    /**
     * Every nested callback receives the player that raised the event as its first argument, so
     * one listener object can serve several players and tell them apart.
     */
    interface PlayerStateListener {
        fun onStateChanged(player: VideoPlayer, state: Int)
    }

    interface PlayerProgressListener {
        fun onProgress(player: VideoPlayer, position: Int, duration: Int)
    }

    interface PlayerBackgroundListener {
        fun onBackgroundChanged(player: VideoPlayer, isInBackground: Boolean)
    }

    interface PlayerBufferListener {
        fun onBufferingUpdate(player: VideoPlayer, percent: Int)
    }

    interface PlayerInfoListener {
        fun onInfo(player: VideoPlayer, what: Int, extra: Int)
    }

    interface PlayerErrorListener {
        fun onError(player: VideoPlayer, what: Int, extra: Int)
    }

    interface SeekedListener {
        fun reportSeeked(player: VideoPlayer)
    }

    interface EndCallback {
        fun onEnd(player: VideoPlayer)
    }

    interface SeekCallback {
        fun onSeek(player: VideoPlayer)
    }
}
