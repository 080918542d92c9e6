/*
 * Hosts two special player views, both hidden at first. One is a picture-in-picture view whose
 * internal close clears bounds and hides it; the other is a full-screen DanmuPlayerView that fills
 * this container.
 */
package app.media.video

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import app.util.numberToPx

/**
 * @description 视频播放容器视图
 */
class PlayerContainerView(context: Context) : FrameLayout(context) {

    val pipPlayer: PipPlayerView = PipPlayerView(context).apply {
        setOnInternalClose {
            this@PlayerContainerView.bounds = null
            this.visibility = View.GONE
        }
    }

    val fullscreenView: DanmuPlayerView = DanmuPlayerView(context).apply {
        this.visibility = View.GONE
        // VideoController compares its host's tag with this string to decide whether the
        // fullscreen button exits full screen or switches orientation.
        this.tag = "FullscreenPlayer"
    }

    /**
     * Set to null when the picture-in-picture view closes itself.
     */
    var bounds: Rect? = null

    init {
        // 以下计算结果未被使用
        16.numberToPx(context)
        context.resources.displayMetrics.density
        context.resources.displayMetrics.density

        this.setBackgroundColor(Color.TRANSPARENT)
        this.pipPlayer.visibility = View.GONE
        addView(pipPlayer)
        // Added after the picture-in-picture view, so it draws above it.
        addView(fullscreenView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

}
