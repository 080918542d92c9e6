/*
 * A FrameLayout that is both the cover and its own content view, laid out by a CoverImageAdapter.
 * Construction records a parent cover and attaches itself, and child covers that are views are
 * added inside it at wrap-content size. Every touch is consumed. A release reports the original
 * down event to the callback only when the finger stayed within 10 pixels of it.
 */
package app.cover

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

/**
 * 图片封面（cover-image）
 */
class CoverView(
    context: Context,
    parent: FrameLayout,
    coverParams: CoverParams,
    var callback: CoverViewCallback
) : FrameLayout(context), CoverView3<CoverImageAdapter> {

    override val contentView: FrameLayout = this

    override lateinit var coverParams: CoverParams

    override var parentCover: CoverView3<out CoverAdapter>? = null

    override val coverAdapter: CoverImageAdapter = CoverImageAdapter(context, this)

    private var touchActive: Boolean = false
    private var lastDownEvent: MotionEvent? = null

    override fun addChildCover(coverView3: CoverView3<out CoverAdapter>) {
        if (coverView3 is View) {
            addView(coverView3, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
    }

    override fun applyParams(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    /**
     * Reports the size of the loaded image; 0 by 0 when loading failed.
     */
    fun notifyChanged(width: Int, height: Int) {
        callback.onCoverImageLoad(this, width, height)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchActive = true
                // obtain makes a copy, because the event passed in is not meant to be kept after
                // this call; the copy is what the callback gets on release.
                lastDownEvent = MotionEvent.obtain(event)
            }
            MotionEvent.ACTION_MOVE -> {
                val down = lastDownEvent
                // Moving more than 10 pixels on either axis, e.g. x from 100 to 111, turns the
                // gesture into a drag with no tap.
                if (down == null || abs(event.x - down.x) > 10 || abs(event.y - down.y) > 10) {
                    touchActive = false
                }
            }
            MotionEvent.ACTION_UP -> {
                val down = lastDownEvent
                if (touchActive && down != null) {
                    callback.onTouch(this, down)
                }
            }
            MotionEvent.ACTION_CANCEL -> touchActive = false
        }
        // Returning true on the down is what keeps the later moves and the release coming to this
        // view.
        return true
    }

    interface CoverViewCallback : CoverView3.TouchListener {
        fun onCoverImageLoad(coverImage: CoverView, width: Int, height: Int)
    }

    /**
     * Placed after the property declarations, so coverAdapter already exists when attach runs.
     */
    init {
        if (parent is CoverView3<*>) {
            parentCover = parent
        }
        coverAdapter.attach(parent, coverParams)
    }
}
