/*
 * Wraps an IPlayer as a VideoPlayer for one page. It forwards playback calls to the player, fans
 * the player's events out to listener lists, and ties the player to a DanmuPlayerView. At
 * construction, init registers nine dispatcher objects with iPlayer; each holds a LinkedList of
 * listeners and posts delivery to mainHandler. attachPlayer must run first, with options whose
 * videoPlayerId equals playerId: it stores the page and options, adds page reporters, applies the
 * options, calls autoPlay and then bindVideoPlayer. Later option changes arrive through
 * setProperty/onOptionChanged, and release clears every list and frees the player and the cached
 * cover.
 */
package app.video.player2

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.Surface
import android.widget.FrameLayout
import app.chat.PageLayout
import app.image.ImageLoader
import app.task.mainHandler
import app.util.*
import app.video.*
import app.media.video.*
import app.video.events.*
import app.player.manager.MainThreadCallback
import app.player.manager.PlayerWindowManager
import app.video.player2.VideoPlayer.EndCallback
import app.video.player2.VideoPlayer.PlayerBufferListener
import app.video.player2.VideoPlayer.PlayerBackgroundListener
import app.video.player2.VideoPlayer.PlayerErrorListener
import app.video.player2.VideoPlayer.PlayerInfoListener
import app.video.player2.VideoPlayer.PlayerProgressListener
import app.video.player2.VideoPlayer.PlayerStateListener
import app.video.player2.VideoPlayer.SeekedListener
import app.video.player2.VideoPlayer.SeekCallback
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.components.coverview.model.Position
import java.util.LinkedList

/**
 * context is cast to Activity for fullscreen and to BaseActivity for frame-cover loading, so those
 * paths need such a context.
 */
class PlayerInstance(
    val context: Context,
    val iPlayer: IPlayer
) : VideoPlayer {

    /**
     * 当前页面
     */
    private var currentPageCore: PageLayout? = null

    /**
     * PlayerOptions
     */
    private var currentOptions: PlayerOptions? = null

    /**
     * VideoPlayer.View 可能为空
     */
    private var videoPlayer: DanmuPlayerView? = null

    /**
     * 封面
     */
    private var coverBitmap: Bitmap? = null

    /**
     * 封面回调
     */
    private var coverListener: ThumbnailCallback? = null

    /**
     * Holds per-instance flags under IS_LOCKING and IS_DANMU_ACTIVE. A missing key reads as false,
     * so the danmu flag stays false until attachPlayer or an enableDanmu change writes it.
     */
    val extras = Bundle()

    /**
     * 封面来源
     */
    private var coverFrom = ""

    /**** Non-static inner class for Listeners ****/

    inner class StateDispatcher : OnStateListener.StateListener() {
        /**
         * Registered with iPlayer in init. Every dispatcher below follows the same pattern: a
         * LinkedList filled through addTo/removeFrom and drained by forEachOnMain.
         */
        val listeners = LinkedList<PlayerStateListener>()

        override fun onStateChanged(
            player: IPlayer,
            state: Int
        ) {
            // Delivery is posted, not run inline: onStateChanged returns before any listener is
            // called, and the list is not copied at post time but read when the posted task runs.
            listeners.forEachOnMain {
                // Listeners receive this PlayerInstance rather than the IPlayer argument, so
                // callers only ever see the wrapper.
                it.onStateChanged(this@PlayerInstance, state)
            }
        }
    }

    inner class PositionChangeListenerImpl : OnPositionChangeCallback.Stub() {
        val listeners = LinkedList<PlayerProgressListener>()

        override fun onPositionChange(
            player: IPlayer,
            position: Int,
            duration: Int
        ) {
            listeners.forEachOnMain {
                it.onProgress(this@PlayerInstance, position, duration)
            }
        }
    }

    inner class BackgroundPlaybackListenerImpl : OnBackgroundPlaybackListener.Stub() {
        val listeners = LinkedList<PlayerBackgroundListener>()

        override fun onBackgroundPlayback(
            player: IPlayer,
            isInBackground: Boolean
        ) {
            listeners.forEachOnMain {
                it.onBackgroundChanged(this@PlayerInstance, isInBackground)
            }
        }
    }

    inner class EndDispatcher : OnErrorListener2.EndListener() {
        val listeners = LinkedList<EndCallback>()

        override fun onEnd(player: IPlayer) {
            listeners.forEachOnMain {
                it.onEnd(this@PlayerInstance)
            }
        }
    }

    inner class InfoListenerImpl : OnInfoListener.Stub() {
        val listeners = LinkedList<PlayerInfoListener>()

        override fun onInfo(
            player: IPlayer,
            what: Int,
            extra: Int
        ): Boolean {
            listeners.forEachOnMain {
                it.onInfo(this@PlayerInstance, what, extra)
            }
            // Returns true whatever the listener count, even with an empty list, and it returns
            // before any listener has run.
            return true
        }
    }

    inner class ErrorListenerImpl : OnErrorListener.Stub() {
        val listeners = LinkedList<PlayerErrorListener>()

        override fun onError(
            player: IPlayer,
            what: Int,
            extra: Int
        ): Boolean {
            listeners.forEachOnMain {
                it.onError(this@PlayerInstance, what, extra)
            }
            // As with onInfo, true is returned even when no listener exists.
            return true
        }
    }

    inner class ReadyDispatcher : OnTimedTextListener.ReadyListener() {
        val listeners = LinkedList<SeekedListener>()

        override fun onReady(player: IPlayer) {
            // Each entry is cast to SeekReporter, so only SeekReporter instances may sit in this
            // list; anything else throws ClassCastException inside the posted task. attachPlayer
            // adds one SeekReporter.
            listeners.forEachOnMain {
                (it as SeekReporter)
                    .reportSeeked(this@PlayerInstance)
            }
        }
    }

    /**
     * Registered through setOnSeekListener in init; a completion callback from iPlayer becomes
     * onSeek on each SeekCallback.
     */
    inner class CompletionListenerImpl : OnCompletionListener.Stub() {
        val listeners = LinkedList<SeekCallback>()

        override fun onCompletion(player: IPlayer) {
            listeners.forEachOnMain {
                it.onSeek(this@PlayerInstance)
            }
        }
    }

    inner class BufferingUpdateListenerImpl : OnBufferingUpdateListener.Stub() {
        val listeners = LinkedList<PlayerBufferListener>()

        override fun onBufferingUpdate(
            player: IPlayer,
            percent: Int
        ) {
            listeners.forEachOnMain {
                it.onBufferingUpdate(this@PlayerInstance, percent)
            }
        }
    }

    /**
     * context must be an Activity or the cast throws; pageID and playerId identify this player to
     * the window manager.
     */
    fun switchOrientation(orientation: Int) {
        PlayerWindowManager.instance.enterFullscreen(
            context as Activity,
            pageID, playerId, orientation
        )
    }

    override val duration: Int
        get() = iPlayer.duration

    /**
     * Throws NullPointerException before attachPlayer and after release, because currentOptions is
     * null then.
     */
    val options: PlayerOptions
        get() = currentOptions!!

    override val pageID: Int
        get() = iPlayer.bufferedPosition

    /**
     * attachPlayer accepts only options whose videoPlayerId equals this value.
     */
    override val playerId: String
        get() = iPlayer.dataSource

    override val state: Int
        get() = iPlayer.playerState

    override val videoHeight: Int
        get() = iPlayer.videoHeight

    override val videoWidth: Int
        get() = iPlayer.videoWidth

    override val isInBackground: Boolean
        get() = iPlayer.isInBackground

    /**
     * False when the key was never set, as Bundle.getBoolean defaults to false; setLocked writes
     * it.
     */
    val isLocked: Boolean get() = extras.getBoolean(IS_LOCKING)

    override val isMuted: Boolean
        get() = iPlayer.isMuted

    override val isPlaying: Boolean
        get() = iPlayer.isPlaying

    /**
     * Same rule as options: it throws before attachPlayer and after release.
     */
    val pageCore: PageLayout
        get() = currentPageCore!!

    override fun pause() {
        FinAppTrace.d(TAG, "pause")
        iPlayer.pause()
    }

    override fun release() {
        // Empties all nine lists, drops the page, options and view references, recycles the cached
        // cover, then releases iPlayer. The dispatchers stay registered with iPlayer but have no
        // listeners left.
        stateDispatcher.listeners.clear()
        progressDispatcher.listeners.clear()
        backgroundDispatcher.listeners.clear()
        endDispatcher.listeners.clear()
        infoDispatcher.listeners.clear()
        readyDispatcher.listeners.clear()
        bufferDispatcher.listeners.clear()
        seekDispatcher.listeners.clear()
        errorDispatcher.listeners.clear()

        currentPageCore = null
        currentOptions = null
        videoPlayer = null
        // Recycled because loadCover's callback keeps the last cover and setCoverListener replays
        // it; nothing may draw it after this.
        coverBitmap?.recycle()
        coverBitmap = null
        iPlayer.release()
    }

    override fun start() {
        iPlayer.start()
    }

    override fun stop() {
        iPlayer.stop()
    }

    override fun resume() {
        iPlayer.resume()
    }

    /**
     * Has the same Activity cast requirement as switchOrientation.
     */
    fun exitFullscreen() {
        PlayerWindowManager.instance.exitFullscreen(context as Activity)
    }

    /**
     * 绑定 VideoPlayer
     */
    fun attachPlayer(
        pageCore: PageLayout,
        videoPlayer: DanmuPlayerView,
        options: PlayerOptions
    ) {
        // Rejects options meant for another player with IllegalArgumentException before any state
        // is touched.
        require(playerId == options.videoPlayerId) {
            "No my(playerId=$playerId) PlayerOptions(playerId=${options.videoPlayerId})"
        }
        this.currentPageCore = pageCore
        this.currentOptions = options

        // The state and progress reporters get the current state and position at once through the
        // add methods. The others go straight into their lists and wait for the next event. addTo
        // skips an object already present by equals.
        addStateListener(StateChangeReporter(pageCore))
        addProgressListener(TimeUpdateReporter(pageCore))
        WaitingReporter(pageCore).addTo(infoDispatcher.listeners)
        PlayerErrorReporter(pageCore).addTo(errorDispatcher.listeners)
        SeekReporter(pageCore).addTo(readyDispatcher.listeners)
        BufferProgressReporter(pageCore).addTo(bufferDispatcher.listeners)

        // 配置播放参数
        this.currentOptions?.let { options ->
            if (options.initialTime.orZero() > 0f) {
                // Only a positive initialTime is marked; a null value counts as zero through
                // orZero.
                options.setInitialTimeWillWork()
            }
            iPlayer.setLooping(options.loop == true)
            setMuted(options.muted == true)

            val enableDanmu = options.enableDanmu == true
            extras.putBoolean(IS_DANMU_ACTIVE, enableDanmu)
            // Touches the previously bound view, if any; the new view gets the flag from extras in
            // bindVideoPlayer below.
            this.videoPlayer?.setDanmuEnable(enableDanmu)

            val title = options.title
            // currentPageCore was set just above, so the !! holds here.
            val cover = options.getBackgroundPoster(currentPageCore!!)
            val duration = options.durationInMillSeconds
            iPlayer.setDataSource(title, cover, duration)

            options.enableAutoRotation == true

            // autoPlay runs before the view is bound. Its state-0 path hands the start to
            // iPlayer.runPlayOnSurfaceReady, while the surface callback that feeds iPlayer is
            // installed afterwards by bindVideoPlayer.
            autoPlay()
        }

        bindVideoPlayer(videoPlayer)
    }

    override val currentPosition: Int
        get() = iPlayer.currentPosition

    override fun setMuted(isMuted: Boolean) {
        iPlayer.isMuted = isMuted
    }

    /**
     * The new listener is called once immediately with the current state on the caller's thread,
     * even if it was already in the list; later calls come through the main handler.
     */
    override fun addStateListener(callback: PlayerStateListener) {
        callback.addTo(stateDispatcher.listeners)
        callback.onStateChanged(this, state)
    }

    override fun removeStateListener(callback: PlayerStateListener) {
        callback.removeFrom(stateDispatcher.listeners)
    }

    /**
     * Same pattern as addStateListener: an immediate onProgress with currentPosition and duration,
     * then posted updates.
     */
    override fun addProgressListener(callback: PlayerProgressListener) {
        callback.addTo(progressDispatcher.listeners)
        callback.onProgress(this, currentPosition, duration)
    }

    override fun removeProgressListener(callback: PlayerProgressListener) {
        callback.removeFrom(progressDispatcher.listeners)
    }

    /**
     * Also delivers the current background flag at once before posted changes.
     */
    override fun addBackgroundListener(listener: PlayerBackgroundListener) {
        listener.addTo(backgroundDispatcher.listeners)
        listener.onBackgroundChanged(this, isInBackground)
    }

    fun removeBackgroundListener(listener: PlayerBackgroundListener) {
        listener.removeFrom(backgroundDispatcher.listeners)
    }

    /**
     * The view the player renders into now, if any.
     */
    val videoContainer: DanmuPlayerView?
        get() = videoPlayer

    fun setProperty(name: String, value: Any) {
        onOptionChanged(name, value)
    }

    /**
     * A null receiver is ignored; remove deletes the first element equal to this one.
     */
    fun <T> T?.removeFrom(list: MutableList<T>) {
        if (this != null && list.contains(this)) {
            list.remove(this)
        }
    }

    /**
     * @param key name of the changed option
     * @param value its new value
     */
    fun onOptionChanged(key: String, value: Any?) {
        FinAppTrace.d(TAG, "dispatchOptionsValueChanged(name=$key, value=$value)")
        // Unknown keys fall through with no effect. Casts such as value as Boolean throw
        // ClassCastException for values of another type.
        when (key) {

            "initialTime" -> {
                // The initial time is marked to take effect only in states 0 to 3; in any other
                // state a new initialTime is not applied here.
                if (state in arrayOf(0, 1, 2, 3)) {
                    currentOptions?.setInitialTimeWillWork()
                }
            }
            "showCenterPlayBtn" -> {
                videoPlayer?.overlay?.updateControlsLayout()
            }
            "autoplay" -> {
                // Only true triggers startPlayback; false leaves current playback running.
                if (value as Boolean) {
                    startPlayback(context)
                }
            }
            "objectFit" -> {
                FinAppTrace.d(TAG, "dispatchOptionsValueChanged videoPlayer=$videoPlayer")
                videoPlayer?.surfaceView?.setFitMode(value as String)
            }
            "src" -> {
                // stop then autoPlay re-runs the source and autoplay logic from whatever state
                // stop leaves.
                stop()
                autoPlay()
            }
            "loop" -> {
                iPlayer.setLooping(value as Boolean)
            }
            "muted" -> {
                setMuted(value as Boolean)
            }
            "enableDanmu" -> {
                val enable = value as Boolean
                extras.putBoolean(IS_DANMU_ACTIVE, enable)
                videoPlayer?.setDanmuEnable(enable)
            }
            "enableAutoRotation" -> {
                value as Boolean
            }
            "position" -> {
                // Each edge is converted with numberToPx, and a null field becomes 0 through
                // orZero; for example, a Position with width null yields a 0-pixel-wide view. Only
                // FrameLayout.LayoutParams are updated, but requestLayout runs whenever a view is
                // bound.
                val o = value as Position
                videoPlayer?.run {
                    (layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                        lp.width = o.width?.let { it.numberToPx(this@PlayerInstance.context) }.orZero().toInt()
                        lp.height = o.height?.let { it.numberToPx(this@PlayerInstance.context) }.orZero().toInt()
                        lp.leftMargin = o.left?.let { it.numberToPx(this@PlayerInstance.context) }.orZero().toInt()
                        lp.topMargin = o.top?.let { it.numberToPx(this@PlayerInstance.context) }.orZero().toInt()
                    }
                    requestLayout()
                }
            }
            "backgroundPoster" -> {
                // 设置背景封面
                val cover = value!!.toString()
                // Resends title and duration from the current options together with the new cover.
                // A null value or missing options throws via !!.
                val title = currentOptions!!.title
                val duration = currentOptions!!.durationInMillSeconds
                iPlayer.setDataSource(title, cover, duration)
            }
            "controls" -> {
                videoPlayer?.overlay?.updateControlsLayout()
            }
            "enablePlayGesture" -> {
            }
            "duration" -> {
            }
        }
    }

    /**
     * 绑定 VideoPlayer，并准备渲染视频
     */
    fun bindVideoPlayer(videoPlayer: DanmuPlayerView) {
        // The old view is unbound and loses its cover and control-bar listeners before the new one
        // is wired, so a replaced view no longer receives these callbacks.
        this.videoPlayer?.run {
            // clear player
            unbind()
            this@PlayerInstance.setCoverListener(null)
            overlay.setOnControlBarsToggleListener(null)
        }

        videoPlayer.loadPage(pageID, playerId)
        // During background playback, no surface callback is installed on the new view.
        if (!isInBackground) {
            videoPlayer.setSurfaceCallback { iPlayer.setSurface2(it) }
        }

        val overlay = videoPlayer.overlay
        // currentPageCore must already be set, so attachPlayer has to run before any direct call
        // here.
        overlay.setOnControlBarsToggleListener(
            ControlsToggleReporter(currentPageCore!!)
        )

        // setCoverListener replays any cover already loaded, so a rebound view shows it without a
        // new load.
        setCoverListener(videoPlayer.overlay)

        val surfaceView = videoPlayer.surfaceView
        surfaceView.setVideoSize(videoWidth, videoHeight)
        // Applies the initial fit mode; later objectFit changes go through onOptionChanged.
        surfaceView.setFitMode(currentOptions!!.fitMode)

        videoPlayer.setDanmuEnable(extras.getBoolean(IS_DANMU_ACTIVE))
        // Assigned only after wiring; from here on, onOptionChanged reaches this view.
        this.videoPlayer = videoPlayer
    }

    /**
     * 开始播放
     * 1. 从头播放
     * 2. 从进度 initialTime 播放
     */
    fun startPlayback(context: Context) {
        // Does nothing before attachPlayer. Each branch either acts on the player or changes its
        // state and calls startPlayback again, so the chain continues from whichever branch the
        // new state selects. States with no branch, such as 2 and 4, do nothing.
        val options = currentOptions ?: return
        when (state) {
            0 -> {
                // Fetches the source; loadCover passes it to iPlayer.setDataSourcePath, and then
                // the state is checked again.
                options.getSource(currentPageCore!!) { src ->
                    loadCover(src)
                    startPlayback(context)
                }
            }
            1 -> {
                iPlayer.runPlayOnSurfaceReady(object : MainThreadCallback() {
                    override fun onCall() {
                        startPlayback(context)
                    }
                })
            }
            3 -> {
                // Seeks to the initial time before start; unlike autoPlay, this path does not
                // check options.autoplay.
                options.getInitialTimeInMillSeconds { time ->
                    iPlayer.seekTo(time)
                    true
                }
                start()
            }
            5 -> {
                start()
            }
            6 -> {
                // reset runs before re-dispatching, so the next pass sees the state that reset
                // leaves.
                iPlayer.reset()
                startPlayback(context)
            }
            7 -> {
                start()
            }
            -1, 8 -> {
                options.getSource(currentPageCore!!) { src ->
                    loadCover(src)
                    startPlayback(context)
                }
            }
        }
    }

    /**
     * 自动播放
     */
    fun autoPlay() {
        // Unlike startPlayback, this starts only when options.autoplay is true, although in state
        // 0 the source and cover are still loaded. State 2 returns at once; states other than 0,
        // 3, 5, 6 and 7 do nothing.
        if (state == 2) {
            return
        }
        val options = currentOptions ?: return

        val shouldAutoplay = options.autoplay == true
        // Shared by states 0 and 3: it seeks to the initial time, then starts, but only when
        // autoplay is set.
        val onPlayerHasDataSource = {
            if (shouldAutoplay) {
                options.getInitialTimeInMillSeconds { time ->
                    iPlayer.seekTo(time)
                    true
                }
                start()
            }
        }

        if (state == 0) {
            options.getSource(currentPageCore!!) { url ->
                loadCover(url)
                // In state 0 the start is handed to runPlayOnSurfaceReady after the source is set;
                // its MainThreadCallback then runs the autoplay check.
                iPlayer.runPlayOnSurfaceReady(object : MainThreadCallback() {
                    override fun onCall() {
                        onPlayerHasDataSource()
                    }
                })
            }
        } else if (state in arrayOf(5, 7)) {
            if (shouldAutoplay) {
                start()
            }
        } else if (state == 3) {
            onPlayerHasDataSource()
        } else if (state == 6) {
            // reset then recurse; the recursive call repeats the state checks with the state that
            // reset leaves.
            iPlayer.reset()
            autoPlay()
        }
    }

    fun setLocked(locked: Boolean) {
        extras.putBoolean(IS_LOCKING, locked)
    }

    override fun seekTo(i: Int) {
        iPlayer.seekTo(i)
    }

    override fun setSurface(surface: Surface) {
        iPlayer.setSurface2(surface)
    }

    /**
     * Always hands url to iPlayer as the data source path first. A non-empty poster wins and is
     * loaded through ImageLoader. Otherwise, with a non-null url, CoverFrameLoader takes a frame
     * from the stream. With no poster and a null url, no cover is loaded.
     */
    override fun loadCover(url: String?) {
        iPlayer.setDataSourcePath(url)
        // The old bitmap is recycled before the listener sees the new one, and the new bitmap and
        // its source are kept so setCoverListener can replay them.
        val callback = { cover: Bitmap, from: String ->
            coverBitmap?.recycle()
            coverBitmap = null
            coverListener?.onCoverLoaded(cover, from)
            coverBitmap = cover
            coverFrom = from
        }
        currentOptions?.run {
            if (!poster.isNullOrEmpty()) {
                FinAppTrace.d(TAG, "loadCover from poster=${getPoster(pageCore)}")
                ImageLoader.with(this@PlayerInstance.context)
                    .load(getPoster(pageCore), PosterCallbackAdapter(callback))
                return
            }
        }
        if (url != null) {
            // use video stream url
            val task = createCachedValue(CoverFrameLoader(url))
            task.setOnSuccess(FrameCallbackAdapter(callback))
            task.setOnError(StackTraceLogger)
            // context must be a BaseActivity here, or the cast throws.
            task.bindLifecycle(context as BaseActivity)
            task.start()
        }
    }

    fun setCoverListener(listener: ThumbnailCallback?) {
        coverListener = listener
        // A new listener gets the cached cover at once; passing null only detaches the old
        // listener, with no replay.
        coverBitmap?.let { listener?.onCoverLoaded(it, coverFrom) }
    }

    /**
     * A null receiver is skipped, and an element already present by equals is not added twice.
     */
    fun <T> T?.addTo(list: MutableList<T>) {
        if (this != null) {
            if (list.contains(this)) {
                return
            }
            list.add(this)
        }
    }

    /**
     * The dispatcher properties come after the methods but before init. Kotlin runs initializers
     * in text order, so they exist when init registers them.
     */
    private val stateDispatcher = StateDispatcher()

    private val progressDispatcher = PositionChangeListenerImpl()

    private val backgroundDispatcher = BackgroundPlaybackListenerImpl()

    private val endDispatcher = EndDispatcher()

    /**
     * attachPlayer adds WaitingReporter here.
     */
    private val infoDispatcher = InfoListenerImpl()

    private val bufferDispatcher = BufferingUpdateListenerImpl()

    private val readyDispatcher = ReadyDispatcher()

    private val seekDispatcher = CompletionListenerImpl()

    /**
     * attachPlayer adds PlayerErrorReporter here.
     */
    private val errorDispatcher = ErrorListenerImpl()

    /**
     * Each dispatcher is registered with iPlayer once for the life of this instance; release
     * empties the lists but does not unregister them.
     */
    init {
        iPlayer.setOnStateListener(stateDispatcher)
        iPlayer.setOnPositionChangeCallback(progressDispatcher)
        iPlayer.setOnBackgroundPlaybackListener(backgroundDispatcher)
        iPlayer.setOnEndListener(endDispatcher)
        iPlayer.setOnInfoListener(infoDispatcher)
        iPlayer.setOnBufferingUpdateListener(bufferDispatcher)
        iPlayer.setOnSeekedListener(readyDispatcher)
        iPlayer.setOnSeekListener(seekDispatcher)
        iPlayer.setOnErrorListener(errorDispatcher)
    }

    /**
     * Runs action over the list through copyForEach when the main handler executes the task.
     */
    private class ForEachOnMainTask<T>(
        private val list: List<T>,
        private val action: (T) -> Unit
    ) : Runnable {
        override fun run() {
            list.copyForEach(action)
        }
    }

    /**
     * Posts one task per event to mainHandler, so all listeners for that event run together on the
     * handler's thread after the caller has returned.
     */
    fun <T> List<T>.forEachOnMain(action: (T) -> Unit) {
        mainHandler.post(ForEachOnMainTask(this, action))
    }

    /**
     * bindVideoPlayer passes the view overlay here through setCoverListener; from names where the
     * cover came from.
     */
    interface ThumbnailCallback {
        fun onCoverLoaded(cover: Bitmap, from: String)
    }


    companion object {
        /**
         * Log tag for the FinAppTrace calls in this class.
         */
        private const val TAG = "PlayerContext"

        /**
         * Keys into extras; both read as false until written.
         */
        const val IS_LOCKING = "IS_LOCKING"

        const val IS_DANMU_ACTIVE = "IS_DANMU_ACTIVE"
    }
}
