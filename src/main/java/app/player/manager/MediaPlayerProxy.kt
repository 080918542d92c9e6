/*
 * Wraps one lazily created MediaPlayer in a numbered state machine and exposes it as an IPlayer
 * stub. Every transition goes through updateState, which stores the code, informs the state
 * listener and refreshes the notification. Most commands check the current state first and return
 * silently when it does not fit. MediaPlayer events go to whichever binder listeners are
 * registered when they fire. While playing, a main-thread ticker reports position every 250 ms.
 * runPlayOnSurfaceReady parks a callback until a surface and a prepared player both exist, and
 * starts preparation on the way if needed.
 */
package app.player.manager

import android.media.MediaPlayer
import android.os.Build
import android.view.Surface
import app.media.video.IPlayer
import app.media.video.OnBackgroundPlaybackListener
import app.media.video.OnBufferingUpdateListener
import app.media.video.OnCompletionListener
import app.media.video.OnErrorListener
import app.media.video.OnErrorListener2
import app.media.video.OnInfoListener
import app.media.video.OnPositionChangeCallback
import app.media.video.OnPrepared
import app.media.video.OnStateListener
import app.media.video.OnTimedTextListener
import app.task.mainHandler

/**
 * The player of one page's video (bufferedPosition is the page id, dataSource the player id), run in
 * PlayerService around a MediaPlayer.
 *
 * States: 0 idle, 1 source set, 2 preparing, 3 prepared, 4 playing, 5 paused, 6 stopped,
 * 7 completed, 8 released, -1 error.
 */
internal class MediaPlayerProxy(
    @JvmField var bufferedPosition: Int,
    @JvmField var dataSource: String,
    private val notificationManager: PlayerNotificationManager
) : IPlayer.Stub() {

    /**
     * Changed only through updateState.
     */
    @JvmField
    var state = 0

    /**
     * Null before the first obtainPlayer and again after release. setDataSourcePath, setLooping
     * and setMuted create it; other commands return or do nothing without it.
     */
    @JvmField
    var player: MediaPlayer? = null

    @JvmField
    var stateListener: OnStateListener? = null

    @JvmField
    var positionChangeCallback: OnPositionChangeCallback? = null

    @JvmField
    var backgroundPlaybackListener: OnBackgroundPlaybackListener? = null

    @JvmField
    var inBackground = false

    private var preparedListener: OnPrepared? = null
    private var seekListener: OnCompletionListener? = null
    private var infoListener: OnInfoListener? = null
    private var bufferingListener: OnBufferingUpdateListener? = null
    private var endListener: OnErrorListener2? = null
    private var seekedListener: OnTimedTextListener? = null
    private var errorListener: OnErrorListener? = null

    /**
     * Kept so that a player created later still gets it, and so runPendingCallback can tell
     * whether a surface exists.
     */
    private var surface: Surface? = null
    /**
     * Set by runPlayOnSurfaceReady and cleared when it runs; release drops it without calling it.
     */
    private var pendingCallback: MainThreadCallback? = null
    /**
     * Set only by prepare, and cleared by the prepared handler just before that handler calls
     * start.
     */
    private var startWhenPrepared = false
    /**
     * Follows MediaPlayer's buffering start and end info events, for isBuffering.
     */
    private var buffering = false
    private var muted = false
    private var title: String? = null

    private val positionTicker = object : Runnable {
        override fun run() {
            // Not reposting once state leaves 4 ends the loop, so pause, stop, completion or error
            // each stop the reports.
            if (state != 4) return
            positionChangeCallback?.onPositionChange(this@MediaPlayerProxy, currentPosition, duration)
            // At 250 ms this gives four reports a second; start removes any queued tick first, so
            // only one loop exists.
            mainHandler.postDelayed(this, POSITION_INTERVAL)
        }
    }

    /**
     * Builds the MediaPlayer once per release cycle and wires each event to a listener field. The
     * field is read when the event fires, so a listener set later still takes effect.
     */
    private fun obtainPlayer(): MediaPlayer = player ?: MediaPlayer().also { mp ->
        mp.setOnPreparedListener {
            updateState(3)
            preparedListener?.onPrepared(this)
            // Auto-start requested by prepare runs after the prepared listener. runPendingCallback
            // follows, so a parked callback runs in state 4, or 3 when no auto-start was asked.
            if (startWhenPrepared) {
                startWhenPrepared = false
                start()
            }
            runPendingCallback()
        }
        mp.setOnCompletionListener {
            updateState(7)
            endListener?.onEnd(this)
        }
        mp.setOnErrorListener { _, what, extra ->
            updateState(-1)
            errorListener?.onError(this, what, extra)
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        mp.setOnInfoListener { _, what, extra ->
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) buffering = true
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) buffering = false
            // With no info listener the event is reported back as not handled.
            infoListener?.onInfo(this, what, extra) ?: false
        }
        mp.setOnBufferingUpdateListener { _, percent ->
            bufferingListener?.onBufferingUpdate(this, percent)
        }
        mp.setOnSeekCompleteListener {
            seekedListener?.onReady(this)
        }
        // Applies a surface that was set before this player existed.
        surface?.let { mp.setSurface(it) }
        player = mp
    }

    fun updateState(newState: Int) {
        state = newState
        // Runs even when the state is unchanged, so a repeated transition is reported again.
        stateListener?.onStateChanged(this, newState)
        notificationManager.refreshNotification(this)
    }

    /**
     * Prepared, playing, paused or completed (3, 4, 5, 7): the only states in which start, stop,
     * seekTo and the size and position getters act.
     */
    private fun isPreparedState() = state in arrayOf(3, 4, 5, 7)

    /**
     * Needs both a callback and a surface. In a prepared state the callback runs now. From 1 or 6,
     * prepareAsync starts and the callback stays parked until the prepared handler calls this
     * again. In 0, 2 or -1 it keeps waiting.
     */
    private fun runPendingCallback() {
        val callback = pendingCallback ?: return
        if (surface == null) return
        when {
            isPreparedState() -> {
                // Cleared before the call, so the callback runs at most once.
                pendingCallback = null
                callback.call()
            }
            state == 1 || state == 6 -> prepareAsync()
        }
    }

    override fun runPlayOnSurfaceReady(callback: MainThreadCallback?) {
        pendingCallback = callback
        runPendingCallback()
    }

    override fun setDataSourcePath(path: String?) {
        if (path.isNullOrEmpty()) return
        val mp = obtainPlayer()
        try {
            // A used player must be reset to idle before it accepts a new source; a fresh one
            // already is. After release (8), the new player is reset too, which leaves it idle.
            if (state != 0) {
                mp.reset()
            }
            mp.setDataSource(path)
            updateState(1)
        } catch (e: Exception) {
            updateState(-1)
            errorListener?.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
    }

    /**
     * Title, cover and duration of the media notification.
     */
    override fun setDataSource(title: String?, cover: String?, duration: Int) {
        // start later passes this title to the notification.
        this.title = title
    }

    override fun prepareAsync() {
        val mp = player ?: return
        // Accepted only from source set (1) or stopped (6). The state becomes 2 before the call,
        // and the prepared handler then moves it to 3.
        if (state != 1 && state != 6) return
        updateState(2)
        try {
            mp.prepareAsync()
        } catch (e: IllegalStateException) {
            updateState(-1)
            errorListener?.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
    }

    /**
     * Plays from the notification: a source not prepared yet is prepared first.
     */
    fun prepare() {
        // For example, from 6 it prepares and then plays through startWhenPrepared; from 3 or 5 it
        // plays at once; from 2 start does nothing.
        if (state == 1 || state == 6) {
            startWhenPrepared = true
            prepareAsync()
        } else {
            start()
        }
    }

    override fun resume() {
        // A stopped player must be prepared before it can play again; any other state goes to
        // start, which ignores states that are not prepared.
        if (state == 6) {
            prepare()
        } else {
            start()
        }
    }

    override fun start() {
        val mp = player ?: return
        if (!isPreparedState()) return
        mp.start()
        updateState(4)
        // Shown on every start with the stored title and a null third argument.
        notificationManager.showNotification(this, title, null)
        // Removing first keeps a single ticker when start runs while already playing.
        mainHandler.removeCallbacks(positionTicker)
        mainHandler.post(positionTicker)
    }

    override fun pause() {
        val mp = player ?: return
        // Only a playing player can pause; any other state is left as it is.
        if (state != 4) return
        mp.pause()
        updateState(5)
    }

    override fun stop() {
        val mp = player ?: return
        if (!isPreparedState()) return
        mp.stop()
        // From 6, only resume, prepare or prepareAsync can make it playable again.
        updateState(6)
    }

    override fun reset() {
        // Works from any state, even with no player, and always ends in 0.
        player?.reset()
        updateState(0)
    }

    override fun release() {
        // Ticker and notification are stopped before MediaPlayer is freed. A later
        // setDataSourcePath builds a new player.
        mainHandler.removeCallbacks(positionTicker)
        notificationManager.dismissNotification(this)
        player?.release()
        player = null
        pendingCallback = null
        updateState(8)
    }

    override fun seekTo(position: Int) {
        val mp = player ?: return
        if (!isPreparedState()) return
        // The seek listener hears of the seek before it starts, and the seeked listener hears when
        // MediaPlayer reports it complete.
        seekListener?.onCompletion(this)
        mp.seekTo(position)
    }

    override fun setLooping(looping: Boolean) {
        obtainPlayer().isLooping = looping
    }

    override fun setSurface2(surface: Surface?) {
        this.surface = surface
        player?.setSurface(surface)
        // A surface may be the last missing piece, so a parked callback is retried; clearing the
        // surface makes that retry return at once.
        runPendingCallback()
    }

    override fun clearSurface() {
        setSurface2(null)
    }

    fun setVolume(leftVolume: Float, rightVolume: Float) {
        player?.setVolume(leftVolume, rightVolume)
    }

    override fun setMuted(muted: Boolean) {
        this.muted = muted
        // Muting sets both channels to 0 and unmuting sets both back to 1.
        val volume = if (muted) 0f else 1f
        obtainPlayer().setVolume(volume, volume)
    }

    override fun isMuted() = muted

    override fun setPlaybackSpeed(speed: Float) {
        val mp = player ?: return
        // PlaybackParams needs API 23; below that, or in any state that is not prepared, the speed
        // is not changed.
        if (Build.VERSION.SDK_INT >= 23 && isPreparedState()) {
            mp.playbackParams = mp.playbackParams.setSpeed(speed)
        }
    }

    override fun isPrepared() = isPreparedState()

    override fun isBuffering() = buffering

    override fun isPlaying() = state == 4

    override fun isInBackground() = inBackground

    override fun getBufferedPosition() = bufferedPosition

    override fun getDataSource() = dataSource

    override fun getPlayerState() = state

    /**
     * Each size and position getter returns 0 outside the prepared states or when no player
     * exists.
     */
    override fun getVideoHeight() = if (isPreparedState()) player?.videoHeight ?: 0 else 0

    override fun getVideoWidth() = if (isPreparedState()) player?.videoWidth ?: 0 else 0

    override fun getCurrentPosition() = if (isPreparedState()) player?.currentPosition ?: 0 else 0

    override fun getDuration() = if (isPreparedState()) player?.duration ?: 0 else 0

    /**
     * Each setter only stores its listener; passing null stops delivery of that event from the
     * next one on.
     */
    override fun setOnPreparedListener(listener: OnPrepared?) {
        preparedListener = listener
    }

    override fun setOnSeekListener(listener: OnCompletionListener?) {
        seekListener = listener
    }

    override fun setOnInfoListener(listener: OnInfoListener?) {
        infoListener = listener
    }

    override fun setOnBufferingUpdateListener(listener: OnBufferingUpdateListener?) {
        bufferingListener = listener
    }

    override fun setOnEndListener(listener: OnErrorListener2?) {
        endListener = listener
    }

    override fun setOnPositionChangeCallback(callback: OnPositionChangeCallback?) {
        positionChangeCallback = callback
    }

    override fun setOnSeekedListener(listener: OnTimedTextListener?) {
        seekedListener = listener
    }

    override fun setOnErrorListener(listener: OnErrorListener?) {
        errorListener = listener
    }

    override fun setOnStateListener(listener: OnStateListener?) {
        stateListener = listener
    }

    override fun setOnBackgroundPlaybackListener(listener: OnBackgroundPlaybackListener?) {
        backgroundPlaybackListener = listener
    }

    companion object {
        /**
         * Milliseconds between position reports while playing.
         */
        private const val POSITION_INTERVAL = 250L
    }
}
