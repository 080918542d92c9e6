/*
 * Hosts a video surface, a danmu layer and a controller overlay stacked in one FrameLayout, and
 * ties them to a player looked up by page and player id. loadPage stores the ids, loads the danmu
 * list and fit mode from the player options and registers three listeners; unbind removes them
 * again. On each progress tick the DanmuEmitter hands back the items timed between the previous
 * and the current position, and showDanmu draws them. State and background changes pause or resume
 * the emitter and the danmu controller together. captureFrame grabs a frame and saves it to the
 * gallery or to a temp file, depending on storage permission.
 */
package app.media.video

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.util.TypedValue
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.ui.danmaku.DanmuView
import app.ui.danmaku.base.DanmuDirection
import app.ui.danmaku.render.DanmuTask
import app.player.manager.PlayerServiceManager
import app.util.isNotTrue
import app.util.orZero
import app.video.player2.PlayerInstance
import app.video.player2.VideoPlayer
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.DanmuItem
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import java.io.File
import java.util.LinkedList

@SuppressLint("ViewConstructor")
class DanmuPlayerView(context: Context) : FrameLayout(context), VideoView2.SurfaceChangeCallback {

    /**
     * Receives the player's output; its surface create and destroy events come back through
     * onSurfaceCreated and onSurfaceDestroyed.
     */
    internal val surfaceView = VideoView2(context)

    /**
     * Starts hidden; setDanmuEnable decides whether it is shown, and the background listener acts
     * only while it is visible.
     */
    private val danmuView = DanmuView(context)

    @get:JvmName("getVideoOverlay")
    val overlay = VideoController(context)

    /**
     * appendLog skips all work while this view is GONE, which is how it starts.
     */
    private val logView = TextView(context).apply {
        maxLines = 10
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        setBackgroundColor(0x40000000)
        setTextColor(Color.WHITE)
        visibility = GONE
    }

    private val logLines = LinkedList<String>()

    private val playerStateHandler = object : VideoPlayer.PlayerStateListener {
        override fun onStateChanged(player: VideoPlayer, state: Int) {
            // The screen is kept on only in state 4; any other state releases it.
            setKeepScreenOn(state == 4)
            when (state) {
                // In state 3 the danmu list is reloaded from the player options and the surface is
                // sized to the video.
                3 -> {
                    getOptions()?.danmuList?.let {
                        danmuEmitter.setDanmuList(it)
                    }
                    surfaceView.setVideoSize((player as PlayerInstance).videoWidth, (player as PlayerInstance).videoHeight)
                }
                // States 4 and 5 toggle the emitter and the danmu controller together, so no items
                // are collected or animated while in state 5.
                4 -> {
                    danmuEmitter.paused = false
                    danmuView.controller?.let { controller ->
                        controller.settings.running = true
                    }
                }
                5 -> {
                    danmuEmitter.paused = true
                    danmuView.controller?.let { controller ->
                        controller.settings.running = false
                    }
                }
                7 -> {
                    danmuView.controller?.stop()
                }
                8 -> {
                    // This removes only the state and progress listeners; the background listener is
                    // removed only in unbind.
                    getIPlayer()?.removeStateListener(this)
                    getIPlayer()?.removeProgressListener(timeListener)
                    danmuView.controller?.let { controller ->
                        controller.stop()
                        controller.start()
                    }
                }
            }
        }
    }

    /**
     * Shared by all three player listeners, loadPage, setDanmuEnable and unbind; insertDanmu
     * expects its list to be ordered by time.
     */
    private val danmuEmitter = DanmuEmitter()

    private val timeListener = object : VideoPlayer.PlayerProgressListener {

        // Draws each collected item, then flushes danmu queued by addDanmu: each is drawn at once
        // and inserted into the emitter list by time, so it is collected again when that time is
        // replayed.
        private val showDanmuList = { list: List<DanmuItem> ->
            for (danmu in list) {
                showDanmu(this@DanmuPlayerView, danmu.text, danmu.colorValue)
            }
            if (pendingDanmu.isNotEmpty()) {
                while (pendingDanmu.isNotEmpty()) {
                    val danmu = pendingDanmu.removeAt(0)
                    showDanmu(this@DanmuPlayerView, danmu.text, danmu.colorValue)
                    danmuEmitter.insertDanmu(danmu)
                }
            }
        }

        override fun onProgress(player: VideoPlayer, progress: Int, duration: Int) {
            // The first tick while lastPosition is 0 only records the position, so the first
            // collected range starts at a reported position.
            if (lastPosition == 0) {
                lastPosition = progress
                return
            }
            // The range is half-open: with lastPosition 10 and progress 40, items timed 10 to 39
            // are emitted, and an item at 40 waits for the next tick.
            danmuEmitter.collectDanmu(lastPosition, progress, showDanmuList)
            lastPosition = progress
        }
    }

    private val backgroundListener = object : VideoPlayer.PlayerBackgroundListener {
        override fun onBackgroundChanged(player: VideoPlayer, isInBackground: Boolean) {
            // Background changes are ignored while danmu are hidden, so a hidden layer is not
            // restarted on return.
            if (danmuView.visibility == View.VISIBLE) {
                if (isInBackground) {
                    danmuView.controller?.let { controller ->
                        controller.settings.running = false
                    }
                    danmuEmitter.paused = true
                } else {
                    danmuView.controller?.let { controller ->
                        controller.settings.running = true
                    }
                    danmuEmitter.paused = false
                }
            }
        }
    }

    /**
     * Danmu from addDanmu wait here until a progress tick runs the collect callback, which happens
     * only while the emitter is enabled and not paused.
     */
    private val pendingDanmu = LinkedList<DanmuItem>()

    /**
     * The three children fill the frame in stacking order: video, then danmu, then the controller
     * overlay on top.
     */
    init {
        setBackgroundColor(Color.BLACK)
        surfaceView.setOnSurfaceChange(this)
        addView(surfaceView, LayoutParams(-1, -1))
        addView(danmuView, LayoutParams(-1, -1))
        addView(overlay, LayoutParams(-1, -1))
        danmuView.visibility = View.GONE
    }

    override fun onSurfaceCreated(surface: Surface) {
        getIPlayer()?.setSurface(surface)
    }

    override fun onSurfaceDestroyed() {
        getIPlayer()?.iPlayer?.clearSurface()
    }

    var pageId: Int = -1
        private set
    var playerId: String = ""
        private set

    fun getController(): VideoController {
        return overlay
    }

    fun hasPlayerId(): Boolean {
        return playerId.isNotEmpty()
    }

    fun isDanmuShown(): Boolean {
        return danmuView.visibility == View.VISIBLE
    }

    /**
     * Resolved through PlayerServiceManager on every call rather than stored, so it follows the
     * current pageId and playerId.
     */
    private fun getIPlayer() = PlayerServiceManager.instance.findPlayer(pageId, playerId)

    private fun getOptions(): PlayerOptions? {
        return getIPlayer()?.options
    }

    /**
     * Pauses only a player in state 4 and records autoPlayIfResume in its extras, so onPageShown
     * resumes only players this method paused.
     */
    fun onPageHidden() {
        val options = getOptions()
        if (!options?.autoPauseIfNavigate.isNotTrue()) {
            if (getIPlayer()?.state == 4) {
                FinAppTrace.d("VideoPlayer", "onPagePause")
                getIPlayer()?.pause()
                getIPlayer()?.extras?.putBoolean("autoPlayIfResume", true)
            }
        }
    }

    fun onPageShown() {
        if (!hasPlayerId()) {
            return
        }
        // Resuming needs both the flag and a prepared player; the flag is then cleared so the
        // resume happens once.
        if (getIPlayer()?.extras?.getBoolean("autoPlayIfResume") == true
            && getIPlayer()?.iPlayer?.isPrepared() == true
        ) {
            getIPlayer()?.resume()
            getIPlayer()?.extras?.putBoolean("autoPlayIfResume", false)
        }
    }

    companion object {

        /**
         * Does nothing when the danmu view has no controller; otherwise each call sets
         * right-to-left movement and queues one task that draws the text in the given color.
         */
        @JvmStatic
        fun showDanmu(view: DanmuPlayerView, text: String, color: Int) {
            view.danmuView.controller?.let { controller ->
                controller.setDirection(DanmuDirection.RIGHT_LEFT)
                controller.executor.execute(
                    DanmuTask(controller, BoldTextViewFactory(view, color, text))
                )
            }
        }
    }

    /**
     * Removes all three listeners added by loadPage and empties the danmu list, but keeps pageId
     * and playerId.
     */
    fun unbind() {
        getIPlayer()?.removeStateListener(playerStateHandler)
        getIPlayer()?.removeProgressListener(timeListener)
        getIPlayer()?.removeBackgroundListener(backgroundListener)
        overlay.releasePlayer()
        danmuView.controller?.stop()
        danmuEmitter.danmuList.clear()
        appendLog("unbind pageId($pageId)-playerId($playerId)")
    }

    /**
     * Detaching stops and releases the bound player itself, which goes further than unbind.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        getIPlayer()?.let { player ->
            player.stop()
            player.release()
        }
    }

    private var lastPosition: Int = 0

    /**
     * The ids must be set first, because getOptions and the listener registrations look the player
     * up through them.
     */
    fun loadPage(pageId: Int, playerId: String) {
        this.pageId = pageId
        this.playerId = playerId
        overlay.bindPlayerHost(this)
        getOptions()?.let { options ->
            options.danmuList?.let { danmu ->
                danmuEmitter.setDanmuList(danmu)
            }
            surfaceView.setFitMode(options.fitMode)
        }
        getIPlayer()?.addStateListener(playerStateHandler)
        getIPlayer()?.addProgressListener(timeListener)
        getIPlayer()?.addBackgroundListener(backgroundListener)
        appendLog("bind pageId($pageId)-playerId($playerId) tag=$tag")
    }

    /**
     * A null frame ends the call with no callback. With storage permission the frame goes to the
     * gallery (false as the last callback argument); without it, to a temp file (true). The
     * context must be an Activity.
     */
    fun captureFrame(callback: (Bitmap, File, Uri, Int, Int, Boolean) -> Unit) {
        val bitmap = surfaceView.captureFrame() ?: return
        val saveToTemp = TempImageSaver(bitmap, this, callback)
        val saveToGalleryQAndAbove = GalleryImageSaverQ(bitmap, this, callback)
        val saveToGalleryQBelow = GalleryImageSaverLegacy(bitmap, this, callback)
        val saveToGallery = GallerySaveTask(bitmap, saveToGalleryQAndAbove, saveToGalleryQBelow, this, callback)
        (context as Activity).checkPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            granted = GallerySaveRunner(saveToGallery),
            denied = StoragePermissionCallback(saveToTemp)
        )
    }

    fun requestSurface(callback: (Surface) -> Unit) {
        surfaceView.whenSurfaceAvailable(callback)
    }

    /**
     * callback gets this view's surface as soon as there is one.
     */
    fun setSurfaceCallback(callback: (Surface) -> Unit) {
        surfaceView.whenSurfaceAvailable(callback)
    }

    /**
     * Keeps a rolling window of 10 lines: adding an 11th line drops the oldest before the text is
     * rebuilt.
     */
    fun appendLog(log: String) {
        if (logView.visibility == GONE) return
        logLines.add(log)
        while (logLines.size > 10) {
            logLines.removeAt(0)
        }
        logView.text = logLines.joinToString("\n")
    }

    /**
     * The controller is stopped on every toggle and shown again only when enabling; the emitter
     * flag stops collection as well.
     */
    fun setDanmuEnable(enable: Boolean) {
        danmuEmitter.enabled = enable
        danmuView.controller?.stop()
        danmuView.visibility = if (enable) View.VISIBLE else View.GONE
        if (enable) {
            danmuView.controller?.show()
        }
    }

    /**
     * The item is timed at the player's current position divided by 1000; for example a position
     * of 12345 gives time 12.
     */
    fun addDanmu(text: String, color: String) {
        pendingDanmu.add(DanmuItem(getIPlayer()?.currentPosition.orZero().toInt() / 1000, text, color))
    }

    // Holds the danmu of the video and hands out the items of a played time range
    class DanmuEmitter {
        /**
         * Both flags must allow collection: enabled is set by setDanmuEnable, paused by the state
         * and background listeners.
         */
        var enabled: Boolean = false
        var paused: Boolean = false
        val danmuList = ArrayList<DanmuItem>()

        /**
         * Replaces rather than merges, so danmu inserted through addDanmu are dropped when state 3
         * reloads the options list.
         */
        fun setDanmuList(list: List<DanmuItem>) {
            FinAppTrace.d("VideoPlayer", "DanmuEmitter list.size=${list.size}")
            danmuList.clear()
            danmuList.addAll(list)
        }

        /**
         * Nothing is emitted when danmu are disabled or when the emitter is paused.
         */
        fun collectDanmu(from: Int, to: Int, callback: (List<DanmuItem>) -> Unit) {
            if (!enabled) return
            if (paused) return
            // Scans the whole list on each tick; items in [from, to) are passed in list order, and
            // the callback still runs when none match.
            callback(danmuList.filter { it.timeInMills in from until to })
        }

        fun insertDanmu(danmuItem: DanmuItem) {
            // Binary search for the index at which the item fits by its time
            fun findIndex(dmItem: DanmuItem, start: Int, end: Int): Int {
                // An empty list gives -1, which the caller turns into an append.
                if (danmuList.isEmpty()) return -1
                if (end - start <= 1) return end
                val binaryIndex = (start + end) / 2
                val item = danmuList[binaryIndex]
                val binaryIndex1 = binaryIndex + 1
                val item1 = danmuList[binaryIndex1]
                val time = item.timeInMills
                val time1 = item1.timeInMills
                val dmTime = dmItem.timeInMills
                // Example: for times 1, 3, 5, 7 and a new item at 4, start 0 and end 3 give middle
                // 1 holding 3, and the next item holds 5, so index 2 is returned and the list
                // becomes 1, 3, 4, 5, 7.
                if (time <= dmTime && dmTime < time1) {
                    return binaryIndex1
                }
                return if (danmuItem.timeInMills >= item.timeInMills) {
                    findIndex(dmItem, binaryIndex, end)
                } else {
                    findIndex(dmItem, start, binaryIndex)
                }
            }
            val index = findIndex(danmuItem, 0, danmuList.size - 1)
            if (index < 0) {
                danmuList.add(danmuItem)
            } else {
                danmuList.add(index, danmuItem)
            }
        }
    }

}
