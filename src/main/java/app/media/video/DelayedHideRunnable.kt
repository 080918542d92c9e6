/*
 * Posted after a capture to hide the thumbnail and release its bitmap from the result image view.
 */
package app.media.video

import android.view.View

/**
 * @description 隐藏截图缩略图
 */

class DelayedHideRunnable(private val videoController: VideoController) : Runnable {

    override fun run() {
        videoController.thumbView.visibility = View.GONE
        videoController.captureResultIv.setImageDrawable(null)
    }
}
