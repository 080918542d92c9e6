/*
 * A spinner of 12 round-capped gray lines around the centre, with alphas stepping from faint to
 * full; onDraw uses animatedValue to choose which line is brightest. start runs an endlessly
 * repeating animator that counts 0 to 12 each second and attaches its update listener. stop
 * cancels it, and detaching from the window stops it too.
 */
package ui.chrysanthemum

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/**
 * 菊花加载图：12 片花瓣依次变亮
 */
class ChrysanthemumView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    @JvmField
    var animatedValue = 0

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        strokeCap = Paint.Cap.ROUND
    }

    private var animator: ValueAnimator? = null

    fun start() {
        if (animator?.isRunning == true) return
        animator = ValueAnimator.ofInt(0, PETALS).apply {
            duration = 1000L
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener(ChrysanthemumUpdateListener(this@ChrysanthemumView))
            start()
        }
    }

    fun stop() {
        animator?.cancel()
        animator = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = minOf(width, height)
        if (size <= 0) return
        val radius = size / 2f
        paint.strokeWidth = size / 12f
        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        for (i in 0 until PETALS) {
            paint.alpha = 255 * ((i + animatedValue) % PETALS + 1) / PETALS
            // Each line runs from half the radius out to one stroke width short of the edge, so
            // its round cap stays inside the view.
            canvas.drawLine(0f, -radius / 2f, 0f, -radius + paint.strokeWidth, paint)
            canvas.rotate(360f / PETALS)
        }
        canvas.restore()
    }

    companion object {
        private const val PETALS = 12
    }
}
