/*
 * Shows video in a TextureView centred inside a black FrameLayout, and sizes that texture from the
 * video size, the view's own size and a fit mode. VideoViewSurfaceListener fills in surface, runs
 * and clears surfaceReadyCallback, and reports to surfaceCallback. handleFitMode runs again after
 * setVideoSize, setFitMode, a size change, the view becoming visible, and surface availability or
 * resize. It does nothing until both the video size and the measured size are positive.
 */
package app.media.video

import android.content.Context
import android.graphics.Bitmap
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace

internal class VideoView2(context: Context) : FrameLayout(context) {

    // 纹理视图
    val textureView = TextureView(context)

    // 媒体 Surface
    var surface: Surface? = null
    /**
     * Set through setOnSurfaceChange; VideoViewSurfaceListener calls it when the surface is
     * created and destroyed.
     */
    var surfaceCallback: SurfaceChangeCallback? = null
    // 媒体 Surface 准备好之后执行的回调
    var surfaceReadyCallback: ((surface: Surface) -> Unit)? = null

    // 媒体宽
    var videoWidth = 0

    // 媒体高
    var videoHeight = 0

    // 适配模式
    private var fitMode = "contain"

    init {
        setBackgroundColor(0xff000000.toInt())

        textureView.surfaceTextureListener = VideoViewSurfaceListener(this)
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // Centring keeps the texture in the middle when it is smaller or larger than the view, so
        // the black background fills the unused area in contain mode.
        params.gravity = Gravity.CENTER
        addView(textureView, params)
    }

    fun handleFitMode() {
        FinAppTrace.d("VideoView", "handleFitMode(fitMode=$fitMode)")
        if (videoWidth <= 0 || videoHeight <= 0) {
            FinAppTrace.d("VideoView", "handleFitMode fail setVideoSize not called")
            return
        }
        if (width <= 0 || height <= 0) {
            FinAppTrace.d("VideoView", "handleFitMode fail not measure")
            return
        }
        FinAppTrace.d("VideoView", "handleFitMode fitMode=$fitMode videoSize=($videoWidth, $videoHeight)")
        // For example, with a 1080x1920 view and 1920x1080 video, contain takes min(0.5625, 1.778)
        // and gives 1080x607. Cover takes the max and gives 3413x1920. Fill stretches to
        // 1080x1920, and any other mode keeps 1920x1080.
        val (w, h) = when (fitMode) {
            "contain" -> {
                val scale = minOf(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
                (scale * videoWidth).toInt() to (scale * videoHeight).toInt()
            }
            "fill" -> {
                width to height
            }
            "cover" -> {
                val scale = maxOf(width.toFloat() / videoWidth, height.toFloat() / videoHeight)
                (scale * videoWidth).toInt() to (scale * videoHeight).toInt()
            }
            // 默认按照原始尺寸显示
            else -> videoWidth to videoHeight
        }
        FinAppTrace.d("VideoView", "handleFitMode ($w, $h)")
        // The cast holds because the texture was added with FrameLayout params. Reassigning the
        // params asks for a new layout at the computed size.
        val params = textureView.layoutParams as LayoutParams
        params.width = w
        params.height = h
        textureView.layoutParams = params
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        FinAppTrace.d("VideoView", "onSizeChanged w=$w h=$h")
        handleFitMode()
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // Only this view turning VISIBLE triggers a refit. Visibility changes that come from
        // ancestors are ignored.
        if (this == changedView && visibility == View.VISIBLE) {
            FinAppTrace.d("VideoView", "onVisibilityChanged")
            handleFitMode()
        }
    }

    fun setFitMode(fitMode: String) {
        FinAppTrace.d("VideoView", "setFitMode($fitMode) this.fitMode=${this.fitMode}")
        // An empty or unchanged mode returns early, so no refit happens.
        if (fitMode.isEmpty()) {
            return
        }
        if (fitMode == this.fitMode) {
            return
        }
        this.fitMode = fitMode
        handleFitMode()
    }

    fun setOnSurfaceChange(surfaceChangeCallback: SurfaceChangeCallback) {
        this.surfaceCallback = surfaceChangeCallback
    }

    fun setVideoSize(videoWidth: Int, videoHeight: Int) {
        this.videoWidth = videoWidth
        this.videoHeight = videoHeight
        handleFitMode()
    }

    /**
     * Only one pending callback is kept, so a second call before the surface exists replaces the
     * first. With a surface already present, the callback runs at once on the caller's thread.
     */
    fun whenSurfaceAvailable(callback: (surface: Surface) -> Unit) {
        if (surface == null) {
            surfaceReadyCallback = callback
        } else {
            callback.invoke(surface!!)
        }
    }

    /**
     * Returns null until a surface exists. After that, the TextureView's current frame is returned
     * as a bitmap.
     */
    fun captureFrame(): Bitmap? {
        return if (surface == null) {
            null
        } else {
            textureView.bitmap
        }
    }

    interface SurfaceChangeCallback {

        fun onSurfaceCreated(surface: Surface)

        fun onSurfaceDestroyed()

    }

}
