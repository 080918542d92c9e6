/*
 * A loading indicator that draws a rounded-rectangle outline and moves a dot bitmap around it.
 * init builds the path once in pixels, measures its length and starts a repeating animator whose 0
 * to 1 value is stored in progress. onDraw turns progress into a distance along the path, reads
 * the position and tangent there, and rotates the canvas so the dot follows the outline's
 * direction. onMeasure defaults to an 84 dp square, and attach and detach restart and cancel the
 * animator.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import app.util.dipToPx
import app.util.dipToPxFloat

import com.syvonix.lib.applet.R


class FinAppletLoadingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint: Paint
    /**
     * Inside this class, width and height mean these fixed 84 dp values, not the laid-out size, so
     * the path keeps this size even when the view is measured larger.
     */
    private val width: Int
    private val height: Int
    private val path: Path
    private val pathMeasure: PathMeasure
    private val pathLength: Float
    private var progress: Float = 0.toFloat()
    private val position = FloatArray(2)  // 此点为实时坐标
    private val tangent = FloatArray(2)  // 此点的正切值
    private val dotBitmap: Bitmap
    private val anim: ValueAnimator

    init {
        val strokeWidth = context.dipToPxFloat(1f)
        // A stroke is centred on the path, so insetting by half its width keeps the whole line
        // inside the padded area.
        val offset = strokeWidth / 2
        val radius = context.dipToPx(7f)

        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = strokeWidth
        paint.color = ContextCompat.getColor(context, R.color.color_ebeced)

        width = context.dipToPx(84f)
        height = context.dipToPx(84f)
        val padding = context.dipToPx(10f)

        // For example, at density 2 the stroke is 2 px, offset is 1 and padding is 20, so left and
        // top are 21.
        val left = 0 + offset + padding
        val top = 0 + offset + padding

        // 带圆角的矩形轨迹
        path = Path()
        // The path runs clockwise from just after the top-left corner. Each corner is a quadratic
        // curve whose control point sits at the corner itself.
        path.moveTo(left + radius, top)
        path.lineTo(width - padding - offset - radius, top)
        path.quadTo(
            width - padding.toFloat(), padding.toFloat(),
            width - padding - offset, top + radius
        )
        path.lineTo(width - padding - offset, height - padding - offset - radius)
        path.quadTo(
            width - padding - offset, height - padding - offset,
            width - padding - offset - radius, height - padding - offset
        )
        path.lineTo(left + radius, height - padding - offset)
        path.quadTo(left, height - padding - offset, left, height - padding - offset - radius)
        // Because left equals top, left is reused here as a y coordinate.
        path.lineTo(left, left + radius)
        path.quadTo(left, left, left + radius, top)
        pathMeasure = PathMeasure()
        // The path ends where it began, so pathLength covers one full lap.
        pathMeasure.setPath(path, false)
        pathLength = pathMeasure.length

        anim = ValueAnimator.ofFloat(0f, 1f)
        anim.addUpdateListener { animation ->
            progress = animation.animatedValue as Float
            invalidate()
        }
        anim.duration = 1200
        // The animator runs from construction until the view is detached and starts again when it
        // is attached, one lap every 1200 ms, redrawing on every frame.
        anim.repeatCount = ValueAnimator.INFINITE
        anim.start()

        dotBitmap = BitmapFactory.decodeResource(resources, R.drawable.fin_applet_ic_applet_loading_dot)
    }

    /**
     * EXACTLY takes the parent's size and AT_MOST caps the default at the available size. For
     * example, a 168 px default with AT_MOST 100 gives 100. UNSPECIFIED keeps the default.
     */
    fun measureHeight(pHeightMeasureSpec: Int): Int {
        var result: Int
        val heightMode = MeasureSpec.getMode(pHeightMeasureSpec)
        val heightSize = MeasureSpec.getSize(pHeightMeasureSpec)
        result = height // 设置默认值
        when (heightMode) {
            MeasureSpec.EXACTLY -> result = heightSize
            MeasureSpec.AT_MOST -> result = result.coerceAtMost(heightSize)
        }
        return result
    }

    /**
     * This mirrors measureHeight for the horizontal axis.
     */
    fun measureWidth(pWidthMeasureSpec: Int): Int {
        var result: Int
        val widthMode = MeasureSpec.getMode(pWidthMeasureSpec)
        val widthSize = MeasureSpec.getSize(pWidthMeasureSpec)
        result = width // 设置默认值
        when (widthMode) {
            MeasureSpec.EXACTLY -> result = widthSize
            MeasureSpec.AT_MOST -> result = result.coerceAtMost(widthSize)
        }
        return result
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        canvas.save()
        canvas.translate(0f, 0f)
        canvas.drawPath(path, paint)
        // A progress of 0.5 puts the dot halfway round the loop. getPosTan fills position and
        // tangent in place.
        pathMeasure.getPosTan(pathLength * progress, position, tangent)
        // atan2 of the tangent gives the heading in degrees. For example, a tangent of (0, 1) on
        // the downward right edge gives 90.
        val degrees = (Math.atan2(tangent[1].toDouble(), tangent[0].toDouble()) * 180.0 / Math.PI).toFloat()
        // Rotating about the dot's centre turns the bitmap in place instead of swinging it around
        // the origin.
        canvas.rotate(degrees, position[0], position[1])

        // Subtracting half the bitmap size centres it on the path point. Integer division drops a
        // half pixel for odd sizes.
        val left = position[0] - dotBitmap.width / 2
        val top = position[1] - dotBitmap.height / 2
        canvas.drawBitmap(dotBitmap, left, top, paint)
        canvas.restore()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The animator is already running from init on the first attach, so the check avoids
        // restarting it mid-lap.
        if (!anim.isStarted) {
            anim.start()
        }
    }

    override fun onDetachedFromWindow() {
        anim.cancel()
        super.onDetachedFromWindow()
    }
}
