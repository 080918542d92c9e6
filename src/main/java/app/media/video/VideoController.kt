package app.media.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import app.util.dipToPx
import app.video.player2.PlayerInstance
import app.view.ext.postDelayWithRemember
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace

class VideoController {

    //播放器实例
    var player: PlayerInstance? = null

    //截图结果缩略图
    lateinit var thumbView: View
    lateinit var captureResultIv: ImageView

    inner class CaptureClickListener(private val context: Context): View.OnClickListener{
        override fun onClick(v: View) {
            player?.let { player ->
                player.danmuView?.captureFrame { bitmap, file, uri, width, height, _ ->
                    FinAppTrace.d("VideoController", "capture result file=$file uri=$uri width=$width height=$height")
                    // The thumbnail and toast appear only when the captured file actually exists
                    // on disk.
                    if (file.exists()) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.fin_applet_media_toast_capture_result, file.parent),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                        val maxWidth = context.dipToPx(120)
                        // Keeps the capture's aspect ratio at a 120dp-wide thumbnail; a 1920x1080
                        // frame at 120px gives height 67 with integer division.
                        val maxHeight = height * maxWidth / width
                        val lp = thumbView.layoutParams
                        lp.width = maxWidth
                        lp.height = maxHeight
                        thumbView.requestLayout()

                        captureResultIv.setImageBitmap(bitmap)
                        thumbView.visibility = View.VISIBLE
                        // Hides the thumbnail after six seconds unless the view cancels the
                        // remembered runnable first.
                        thumbView.postDelayWithRemember(6000L, DelayedHideRunnable(this@VideoController))
                        captureResultIv.setOnClickListener(ShareImageClickListener(context, uri))
                    }
                }
            }
        }
    }

    class RevealViewOnStart(private val view: View) : OneShotAnimatorListener() {

        override fun onAnimationStart(animator: Animator?) {
            super.onAnimationStart(animator)
            view.visibility = View.VISIBLE
        }
    }


    class DismissViewOnEnd(private val view: View) : OneShotAnimatorListener() {

        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            view.visibility = View.GONE
        }
    }

    class ShowViewOnStart(private val view: View) : OneShotAnimatorListener() {
        override fun onAnimationStart(animator: Animator?) {
            super.onAnimationStart(animator)
            view.visibility = View.VISIBLE
        }
    }

    class HideViewOnEnd(private val view: View) : OneShotAnimatorListener() {

        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            view.visibility = View.GONE
        }
    }


    /**
     * Other callbacks go to the wrapped listener; on end the runnable is posted after 4 seconds
     * and stored as a tag so it can be found and removed later.
     */
    class PostDelayOnEnd(
        listener: Animator.AnimatorListener?,
        private val view: View,
        private val runnable: Runnable?,
        others: Animator.AnimatorListener?
    ) :
        AnimatorListenerDelegate(listener) {

        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            runnable?.let {
                view.postDelayed(it, 4000)
                view.setTag(R.id.fin_applet_animation_delay_runnable, runnable)
            }
        }

    }


    class CallbackOnEnd(private val block: () -> Unit) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animator: Animator?) {
            super.onAnimationEnd(animator)
            block()
        }
    }

    /**
     * Assigned where a view must absorb clicks without acting on them.
     */
    object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View) = Unit
    }
}
