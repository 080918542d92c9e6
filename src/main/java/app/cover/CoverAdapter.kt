/*
 * Turns a cover's params into the frame's layout params, background and view transforms. attach
 * stores the params on the cover, tags the frame, lets the subclass fill the content, adds the
 * cover to its parent and runs updateLayout once. Each later updateLayout merges into the params
 * the cover holds, reapplies the position and style they carry and ends with onParamsChanged.
 */
package app.cover

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.ViewGroup
import android.widget.FrameLayout
import app.util.numberToPx
import app.util.orZero
import app.util.parseColor
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * Places a cover in its parent and applies the position and style shared by every cover type;
 * subclasses fill the content.
 */
abstract class CoverAdapter(
    val context: Context,
    val cover: CoverView3<*>,
    private val coverView: FrameLayout
) {

    abstract fun onParamsChanged(coverParams: CoverParams)

    abstract fun onAttached(contentView: FrameLayout)

    /**
     * The cover is tagged with its viewId, which is how CoverManager finds it again.
     */
    fun attach(parent: FrameLayout, coverParams: CoverParams) {
        // Set first because onAttached and updateLayout read cover.coverParams; it also makes the
        // first updateLayout call skip the merge.
        cover.coverParams = coverParams
        coverView.tag = coverParams.viewId
        onAttached(cover.contentView)
        // A parent cover adds the child itself; a plain FrameLayout gets the frame at wrap-content
        // size.
        if (parent is CoverView3<*>) {
            parent.addChildCover(cover)
        } else {
            parent.addView(coverView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        updateLayout(coverParams)
    }

    /**
     * New params are merged into the held ones, so an update only has to carry what changed.
     */
    fun updateLayout(coverParams: CoverParams) {
        val params = cover.coverParams
        if (params !== coverParams) {
            params.update(coverParams)
        }
        params.position?.let { position ->
            val lp = coverView.layoutParams as? FrameLayout.LayoutParams
                ?: FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            position.width?.let { lp.width = it.numberToPx(context) }
            position.height?.let { lp.height = it.numberToPx(context) }
            // Width and height keep their last value when absent, but a missing left or top
            // becomes 0 and moves the frame to the parent's edge.
            lp.leftMargin = position.left.orZero().numberToPx(context)
            lp.topMargin = position.top.orZero().numberToPx(context)
            coverView.layoutParams = lp
        }
        params.style?.let { style ->
            coverView.background = GradientDrawable().apply {
                setColor(style.bgColor.parseColor())
                cornerRadius = style.borderRadius.orZero().numberToPx(context).toFloat()
                style.borderWidth?.let { setStroke(it.numberToPx(context), style.borderColor.parseColor()) }
            }
            // Read in top, right, bottom, left order: [1, 2, 3, 4] gives left 4, top 1, right 2,
            // bottom 3. A list with fewer than four entries leaves the padding unchanged.
            style.padding?.takeIf { it.size >= 4 }?.let {
                coverView.setPadding(
                    it[3].numberToPx(context), it[0].numberToPx(context),
                    it[1].numberToPx(context), it[2].numberToPx(context)
                )
            }
            style.opacity?.let { coverView.alpha = it }
            style.rotate?.let { coverView.rotation = it }
            style.scaleX?.let { coverView.scaleX = it }
            style.scaleY?.let { coverView.scaleY = it }
            (params.zIndex ?: style.zIndex)?.let { coverView.z = it.toFloat() }
        }
        // Receives the merged params, not the argument, so subclasses see the full current state.
        onParamsChanged(params)
    }
}
