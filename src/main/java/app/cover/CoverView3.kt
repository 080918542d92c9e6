/*
 * Contract every cover view fulfils. Each cover has a content FrameLayout for its child covers,
 * its current CoverParams, an adapter of type T and an optional parent cover. applyParams updates
 * a cover that already exists.
 */
package app.cover

import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

interface CoverView3<T: CoverAdapter> {

    val contentView: FrameLayout
    var coverParams: CoverParams
    val coverAdapter: T

    val parentCover: CoverView3<out CoverAdapter>?

    fun addChildCover(coverView3: CoverView3<out CoverAdapter>)

    fun applyParams(coverParams: CoverParams)

    interface TouchListener {
        fun onTouch(cover: CoverView3<out CoverAdapter>, event: MotionEvent)
    }
}
