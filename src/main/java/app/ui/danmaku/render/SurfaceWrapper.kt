package app.ui.danmaku.render

import android.graphics.Canvas
import android.view.Surface

/**
 * The surface danmaku are drawn on; a frame is drawn between lockCanvas and unlockCanvasAndPost.
 */
class SurfaceWrapper(private val surface: Surface) {

    val isValid: Boolean
        get() = surface.isValid

    fun lockCanvas(): Canvas? = try {
        surface.lockCanvas(null)
    } catch (e: Exception) {
        null
    }

    fun unlockCanvasAndPost(canvas: Canvas) {
        surface.unlockCanvasAndPost(canvas)
    }
}
