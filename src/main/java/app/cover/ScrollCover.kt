/*
 * Scrollable cover that reports moves, taps and every dispatched event to its callback, and holds
 * child covers inside one content FrameLayout. A touch counts as a tap only if no cancel arrives
 * between ACTION_DOWN and ACTION_UP. The pointer must also never move more than 10 px from the
 * down point on either axis. The tap is then reported with the stored down event.
 */
package app.cover

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ScrollView
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

class ScrollCover(context: Context, attrs: AttributeSet?, defStyle: Int) :
    ScrollView(context, attrs, defStyle), CoverView3<TextCoverAdapter> {

    /**
     * This must be assigned before the first touch, since both dispatchTouchEvent and onTouchEvent
     * use it.
     */
    lateinit var callback: TouchListener
    private var tracking = false
    private var downEvent: MotionEvent? = null

    override lateinit var coverParams: CoverParams
    override var parentCover: CoverView3<out CoverAdapter>? = null
    private val contentViewLazy = lazy {
        FrameLayout(context)
    }
    override val contentView: FrameLayout
        get() = contentViewLazy.value

    override val coverAdapter: TextCoverAdapter
        get() = scrollAdapter

    private val scrollAdapter: TextCoverAdapter = TextCoverAdapter(context, this, this)

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                tracking = true
                // A copy of the down event is kept and passed later to onTouch, so the tap
                // reports the down coordinates.
                downEvent = MotionEvent.obtain(ev)
            }
            MotionEvent.ACTION_MOVE -> {
                // The move is reported before super.onTouchEvent runs, so listeners see the scroll
                // position from before this move.
                callback.onMove(this, ev)
                val downEventCopy = downEvent
                // Without a stored down event a move cancels the tap. Example: a down at (100,
                // 100) followed by a move to (108, 112) gives dy 12, which is above 10, so the
                // gesture is no longer a tap.
                if (downEventCopy == null) {
                    tracking = false
                } else if (
                    abs(ev.x - downEventCopy.x) > 10
                    || abs(ev.y - downEventCopy.y) > 10
                ) {
                    tracking = false
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                tracking = false
            }
            MotionEvent.ACTION_UP -> {
                // tracking is not cleared on ACTION_UP. The next ACTION_DOWN resets it and
                // replaces the stored event.
                if (tracking && downEvent != null) {
                    callback.onTouch(this, downEvent!!)
                }
            }
        }
        // The superclass always runs, so scrolling works whether or not a tap was reported.
        return super.onTouchEvent(ev)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // onDispatch sees every event, including ones a child consumes before onTouchEvent is
        // reached.
        ev?.let { callback.onDispatch(this, it) }
        return super.dispatchTouchEvent(ev)
    }

    override fun addChildCover(coverView3: CoverView3<out CoverAdapter>) {
        // Covers that are not Views are ignored silently. The rest are added to contentView with
        // wrap-content size.
        if (coverView3 is View) {
            contentView.addView(coverView3, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun applyParams(coverParams: CoverParams) {
        // Layout updates are delegated to the adapter, and this method does not reassign
        // coverParams.
        coverAdapter.updateLayout(coverParams)
    }

    interface TouchListener: CoverView3.TouchListener {
        fun onMove(cover: CoverView3<out CoverAdapter>, event: MotionEvent)
        fun onDispatch(cover: CoverView3<out CoverAdapter>, event: MotionEvent)
    }
}
