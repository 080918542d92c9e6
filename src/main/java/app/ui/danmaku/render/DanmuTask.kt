package app.ui.danmaku.render

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import app.media.video.overlay.view.ViewFactory

/**
 * Turns the view of one danmaku item into a picture and hands it to the controller to move across
 * the screen.
 */
class DanmuTask(private val controller: DanmuController, private val factory: ViewFactory) : Runnable {

    override fun run() {
        val view = factory.createView()
        val spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(spec, spec)
        val width = view.measuredWidth
        val height = view.measuredHeight
        if (width <= 0 || height <= 0) return
        view.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        controller.add(bitmap)
    }
}
