/*
 * A frame-layout cover that shows text through a TextCoverAdapter and turns a short tap into a
 * callback. When it is built, it records its parent as parentCover if that parent is itself a
 * cover, then attaches the adapter to the parent with the given params. onTouchEvent reports the
 * saved ACTION_DOWN event on ACTION_UP, but only if the pointer never moved more than 10 px on
 * either axis.
 */
package app.cover

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import kotlin.math.abs

class CoverView2(
    context: Context,
    parent: FrameLayout,
    coverParams: CoverParams,
    callback: CoverView3.TouchListener
) : FrameLayout(context),
    CoverView3<TextCoverAdapter> {

    override val contentView: FrameLayout = this

    override lateinit var coverParams: CoverParams

    override var parentCover: CoverView3<out CoverAdapter>? = null

    override val coverAdapter: TextCoverAdapter = TextCoverAdapter(context, this, this)

    /**
     * Child covers are sized to their content. A cover that is not a View is ignored.
     */
    override fun addChildCover(cover: CoverView3<out CoverAdapter>) {
        if (cover is View) {
            addView(cover, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
    }

    override fun applyParams(coverParams: CoverParams) {
        coverAdapter.updateLayout(coverParams)
    }

    var callback: CoverView3.TouchListener = callback

    private var touchActive: Boolean = false
    private var lastDownEvent: MotionEvent? = null

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                touchActive = true
                lastDownEvent?.recycle()
                // A copy is kept because the event passed in may be reused by the framework. The
                // previous copy is recycled first.
                lastDownEvent = MotionEvent.obtain(event)
            }
            MotionEvent.ACTION_MOVE -> {
                if (lastDownEvent == null) {
                    touchActive = false
                } else if (abs(event.x - lastDownEvent!!.x) > 10 || abs(event.y - lastDownEvent!!.y) > 10) {
                    touchActive = false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (touchActive && lastDownEvent != null) {
                    callback.onTouch(this, lastDownEvent!!)
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                touchActive = false
            }
        }
        // Every event is consumed so the MOVE, UP and CANCEL events of the gesture keep coming to
        // this view.
        return true
    }

    /**
     * Placed after all property initializers, so coverAdapter and the touch fields already exist
     * when attach runs.
     */
    init {
        if (parent is CoverView3<*>) {
            parentCover = parent
        }
        coverAdapter.attach(parent, coverParams)
    }
}
