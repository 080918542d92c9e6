/*
 * Header used by PullRefreshLayout, which starts and stops its centred spinner through
 * setRefreshing.
 */
package ui.chrysanthemum

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout

/**
 * 下拉刷新的头部，刷新中转动菊花
 */
class PageHeader(context: Context) : FrameLayout(context) {

    private val loadingView = ChrysanthemumView(context)

    init {
        // 12 dp of padding and a 24 dp spinner converted to pixels: at density 2 that is 24 px and
        // 48 px.
        val padding = (12 * resources.displayMetrics.density).toInt()
        setPadding(0, padding, 0, padding)
        val size = (24 * resources.displayMetrics.density).toInt()
        addView(loadingView, LayoutParams(size, size, Gravity.CENTER))
    }

    fun setRefreshing(refreshing: Boolean) {
        if (refreshing) loadingView.start() else loadingView.stop()
    }
}
