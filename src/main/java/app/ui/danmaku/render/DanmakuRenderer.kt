package app.ui.danmaku.render

import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff

/**
 * Draws one frame of danmaku: clears the surface and draws each item's picture where it is now.
 */
class DanmakuRenderer(private val surfaceWrapper: SurfaceWrapper?) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun render(items: List<DanmuController.DanmuItemState>) {
        // The frame is skipped while there is no surface or it is not valid.
        val wrapper = surfaceWrapper ?: return
        if (!wrapper.isValid) return
        val canvas = wrapper.lockCanvas() ?: return
        try {
            // CLEAR wipes the previous frame; without it moving items would leave trails.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            items.forEach { canvas.drawBitmap(it.bitmap, it.x, it.y, paint) }
        } finally {
            // Posted even when drawing throws, so the surface is never left locked.
            wrapper.unlockCanvasAndPost(canvas)
        }
    }
}
