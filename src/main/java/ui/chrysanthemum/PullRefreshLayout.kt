/*
 * Lays its header directly above its content and shifts both down by offset, which moveTo sets
 * before asking for a new layout. Touches are intercepted once a downward drag passes the touch
 * slop while the content is at its top. The drag moves the pair at half the finger's speed, and on
 * release the pair snaps back unless it has passed the header's height, which starts refreshing.
 * While refreshing, the header stays open, the PageHeader spinner runs and the listener learns
 * whether a gesture started it.
 */
package ui.chrysanthemum

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

/**
 * 下拉刷新容器：header 在 content 上方，内容滚动到顶部后下拉超过 header 高度松手即刷新
 */
open class PullRefreshLayout(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
    ViewGroup(context, attrs, defStyleAttr) {

    interface OnRefreshListener {
        fun onRefresh(manual: Boolean)
    }

    var header: View? = null
        set(value) {
            field?.let { removeView(it) }
            field = value
            value?.let { addView(it) }
        }

    var content: View? = null
        set(value) {
            field?.let { removeView(it) }
            field = value
            value?.let { addView(it) }
        }

    var isRefreshing = false
        private set

    private var refreshListener: OnRefreshListener? = null
    private var offset = 0
    private var downY = 0f
    private var dragging = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        refreshListener = listener
    }

    fun setRefreshing(refreshing: Boolean) {
        // A call with the current state does nothing, so the listener is not called twice; a
        // refresh started here reports manual as false.
        if (refreshing == isRefreshing) return
        if (refreshing) {
            startRefreshing(false)
        } else {
            stopRefreshing()
        }
    }

    fun stopRefreshing() {
        isRefreshing = false
        (header as? PageHeader)?.setRefreshing(false)
        moveTo(0)
    }

    private fun startRefreshing(manual: Boolean) {
        isRefreshing = true
        (header as? PageHeader)?.setRefreshing(true)
        moveTo(header?.measuredHeight ?: 0)
        refreshListener?.onRefresh(manual)
    }

    private fun moveTo(position: Int) {
        offset = position
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Content fills the layout, while the header is measured at its own height, which sets
        // both the drag limit and the refresh threshold.
        content?.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
        )
        header?.measure(
            MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        // At offset 0 the header sits just above the top edge, out of sight.
        header?.let { it.layout(0, offset - it.measuredHeight, width, offset) }
        content?.layout(0, offset, width, offset + (b - t))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isEnabled || isRefreshing || header == null) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = ev.y
                dragging = false
            }
            // A null content counts as being at its top, because only a true
            // canScrollVertically(-1) blocks the drag.
            MotionEvent.ACTION_MOVE -> if (ev.y - downY > touchSlop && content?.canScrollVertically(-1) != true) {
                dragging = true
            }
        }
        return dragging
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!dragging) return super.onTouchEvent(event)
        val headerHeight = header?.measuredHeight ?: 0
        when (event.actionMasked) {
            // With a 120 px header, a 300 px pull gives offset 150 and refreshes on release, while
            // a 200 px pull gives 100 and snaps back. The offset is capped at twice the header
            // height.
            MotionEvent.ACTION_MOVE -> moveTo(((event.y - downY) / 2).toInt().coerceIn(0, headerHeight * 2))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false
                // 下拉距离超过头部高度才触发刷新
                if (event.actionMasked == MotionEvent.ACTION_UP && headerHeight > 0 && offset >= headerHeight) {
                    startRefreshing(true)
                } else {
                    moveTo(0)
                }
            }
        }
        return true
    }
}
