package app.ui.danmaku.render

import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import app.ui.danmaku.base.DanmuDirection
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Moves danmaku across a view of width x height: every interval ms each item goes speed pixels in
 * the direction and the renderer draws the frame. Items run in lanes vSpace (across) and hSpace
 * (along) apart; an item that has left the view is dropped.
 */
class DanmuController(config: DanmakuConfig?) {

    /**
     * What a view's attributes set for its controller.
     */
    class DanmakuConfig {
        @JvmField var direction: DanmuDirection = DanmuDirection.RIGHT_LEFT
        @JvmField var span = 0
        @JvmField var sleep = 0
        @JvmField var spanTime = 0
        @JvmField var hSpace = 0
        @JvmField var vSpace = 0
        @JvmField var width = 0
        @JvmField var height = 0
        @JvmField var surfaceWrapper: SurfaceWrapper? = null
    }

    class Settings {
        /**
         * While false the items stand still.
         */
        @Volatile
        var running = true
    }

    class DanmuItemState(val bitmap: Bitmap, var x: Float, var y: Float, val lane: Int)

    @JvmField var renderer: DanmakuRenderer? = null
    /**
     * Only a missing config gives the default 2 px per step; span 0 gives speed 0. recalculate
     * sets the sign.
     */
    @JvmField var speed = (config?.span ?: 2).toFloat()
    /**
     * A sleep of 0 or less falls back to 16 ms, about 60 frames a second.
     */
    @JvmField var interval = config?.sleep?.takeIf { it > 0 } ?: 16
    @JvmField var vSpace = config?.vSpace ?: 0
    @JvmField var hSpace = config?.hSpace ?: 0
    @JvmField var width = config?.width ?: 0
    @JvmField var height = config?.height ?: 0

    val settings = Settings()

    /**
     * Where DanmuTask turns the item views into pictures.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private var direction = config?.direction ?: DanmuDirection.RIGHT_LEFT
    /**
     * Guarded by its own monitor: the frame thread and callers of add, resize and stop all touch
     * it.
     */
    private val items = ArrayList<DanmuItemState>()
    private var laneSize = 0
    private var thread: HandlerThread? = null
    private var handler: Handler? = null
    private var visible = true

    /**
     * Reposts itself after each step, so frames are interval ms apart plus the step's own time.
     */
    private val frame = object : Runnable {
        override fun run() {
            step()
            handler?.postDelayed(this, interval.toLong())
        }
    }

    fun setDirection(direction: DanmuDirection) {
        this.direction = direction
        recalculate()
    }

    /**
     * Sets the sign of speed for the direction and the interval to at least one ms.
     */
    fun recalculate() {
        val abs = Math.abs(speed)
        // RIGHT_LEFT and DOWN_UP move toward smaller coordinates: span 2 gives -2 for RIGHT_LEFT,
        // 2 for LEFT_RIGHT.
        speed = if (direction == DanmuDirection.RIGHT_LEFT || direction == DanmuDirection.DOWN_UP) -abs else abs
        if (interval <= 0) interval = 16
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
        resize()
    }

    /**
     * Items of lanes that no longer fit are dropped.
     */
    fun resize() {
        synchronized(items) {
            // Until an item is added no lane size is known, so nothing is dropped.
            if (laneSize > 0) {
                val lanes = lanesCount()
                items.removeAll { it.lane >= lanes }
            }
        }
    }

    private fun horizontal() = direction == DanmuDirection.RIGHT_LEFT || direction == DanmuDirection.LEFT_RIGHT

    private fun lanesCount(): Int {
        if (laneSize <= 0) return 1
        val across = if (horizontal()) height else width
        // Height 300 with laneSize 40 gives 7 lanes. There is always at least one lane, even when
        // an item is thicker than the view.
        return Math.max(1, across / laneSize)
    }

    /**
     * Puts a new item at the start of the first lane with room for it.
     */
    fun add(bitmap: Bitmap) {
        synchronized(items) {
            val horizontal = horizontal()
            val thickness = (if (horizontal) bitmap.height else bitmap.width) + vSpace
            // Lane size only grows: the thickest item so far plus vSpace sets it for every lane.
            if (thickness > laneSize) laneSize = thickness
            val lanes = lanesCount()
            // With no lane free the item is dropped, not queued.
            val lane = (0 until lanes).firstOrNull { lane -> laneHasRoom(lane) } ?: return
            // Lane 2 with laneSize 40 and vSpace 10 starts 85 px from the top or left edge.
            val across = (lane * laneSize + vSpace / 2).toFloat()
            val item = when (direction) {
                // Each item starts just outside the edge it enters from.
                DanmuDirection.RIGHT_LEFT -> DanmuItemState(bitmap, width.toFloat(), across, lane)
                DanmuDirection.LEFT_RIGHT -> DanmuItemState(bitmap, -bitmap.width.toFloat(), across, lane)
                DanmuDirection.UP_DOWN -> DanmuItemState(bitmap, across, -bitmap.height.toFloat(), lane)
                DanmuDirection.DOWN_UP -> DanmuItemState(bitmap, across, height.toFloat(), lane)
            }
            items.add(item)
        }
    }

    private fun laneHasRoom(lane: Int): Boolean {
        // Only the newest item in the lane counts; an empty lane always has room.
        val last = items.lastOrNull { it.lane == lane } ?: return true
        return when (direction) {
            // Room once the last item's right end plus hSpace is inside the right edge.
            DanmuDirection.RIGHT_LEFT -> last.x + last.bitmap.width + hSpace <= width
            DanmuDirection.LEFT_RIGHT -> last.x >= hSpace
            DanmuDirection.UP_DOWN -> last.y >= hSpace
            DanmuDirection.DOWN_UP -> last.y + last.bitmap.height + hSpace <= height
        }
    }

    private fun step() {
        val frameItems: List<DanmuItemState>
        // Items are moved and copied under the lock. Drawing happens outside it, so add is not
        // blocked while a frame is drawn.
        synchronized(items) {
            if (settings.running) {
                items.forEach { if (horizontal()) it.x += speed else it.y += speed }
                items.removeAll {
                    // An item is dropped once it is wholly outside the view on either axis.
                    it.x + it.bitmap.width < 0 || it.x > width || it.y + it.bitmap.height < 0 || it.y > height
                }
            }
            // A copy, so the renderer draws a fixed list while add changes items.
            frameItems = if (visible) ArrayList(items) else emptyList()
        }
        renderer?.render(frameItems)
    }

    /**
     * Starts the frame loop.
     */
    fun start() {
        // A second start while the loop runs does nothing.
        if (thread != null) return
        visible = true
        val t = HandlerThread("DanmuController").also { it.start() }
        thread = t
        handler = Handler(t.looper).also { it.post(frame) }
    }

    /**
     * Lets the items be drawn again after stop.
     */
    fun show() {
        visible = true
        start()
    }

    /**
     * Ends the frame loop and drops every item; the last frame drawn is cleared.
     */
    fun stop() {
        handler?.removeCallbacks(frame)
        thread?.quitSafely()
        thread = null
        handler = null
        synchronized(items) { items.clear() }
        // Drawn on the calling thread with an empty list, so only the clear happens.
        renderer?.render(emptyList())
    }

    fun release() {
        stop()
        // shutdownNow interrupts picture work in progress, and the executor then rejects new
        // tasks, so release is final.
        executor.shutdownNow()
    }
}
