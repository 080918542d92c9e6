/*
 * Draws a row of rounded bars as a segmented progress indicator. setMax sizes a list of
 * rectangles, onMeasure spreads them across the measured width, and onDraw fills the first
 * progress bars in white and the rest in dark gray. setProgress only repaints, while setMax also
 * asks for a new layout so the rectangles get positioned. Nothing is drawn while max is zero or
 * less.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

internal class Indicator : View {
    private val progressPaint: Paint
    private val backgroundPaint: Paint
    private var progress: Int = 0
    private var max: Int  = 0
    private var itemWidth: Float = 0f
    private val density: Float
    private var itemHeight: Float
    private var spacing: Float
    private var cornerRadius: Float
    /**
     * One rectangle per segment, so its size follows max after each setMax call; the coordinates
     * are valid only after the next onMeasure.
     */
    private val rects = ArrayList<RectF>()
    private val shouldDraw: Boolean get() = max > 0

    constructor(context: Context) : super(context) {
        this.progressPaint = Paint().also {
            it.color = Color.WHITE
            it.style = Paint.Style.FILL
            it.isAntiAlias = true
        }
        this.backgroundPaint = Paint().also {
            it.color = Color.DKGRAY
            it.style = Paint.Style.FILL
            it.isAntiAlias = true
        }
        this.density = context.resources.displayMetrics.density
        // Bar height and gap are dp values converted to pixels, e.g. at density 2 a bar is 8px
        // high with 4px gaps; the corner radius reuses the gap size.
        this.itemHeight = 4 * density
        this.spacing = 2 * density
        this.cornerRadius = spacing
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.progressPaint = Paint().also {
            it.color = Color.WHITE
            it.style = Paint.Style.FILL
            it.isAntiAlias = true
        }
        this.backgroundPaint = Paint().also {
            it.color = Color.DKGRAY
            it.style = Paint.Style.FILL
            it.isAntiAlias = true
        }
        this.density = context.resources.displayMetrics.density
        this.itemHeight = 4 * density
        this.spacing = 2 * density
        this.cornerRadius = spacing
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        this.progressPaint = Paint().also {
            it.color = Color.WHITE
            it.style = Paint.Style.FILL
            it.isAntiAlias = true
        }
        this.backgroundPaint = Paint().also {
            it.color = Color.DKGRAY
            it.style = Paint.Style.FILL
            it.isAntiAlias = true
        }
        this.density = context.resources.displayMetrics.density
        this.itemHeight = 4 * density
        this.spacing = 2 * density
        this.cornerRadius = spacing
    }

    override fun onDraw(canvas: Canvas?) {
        if (canvas == null) {
            return
        }
        if (!shouldDraw) {
            return
        }
        // A bar is filled when its index is below progress, so progress 2 of 5 fills indices 0 and
        // 1; progress at or above max fills all bars, and zero or less fills none.
        rects.forEachIndexed { index, rectF ->
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, if (index < progress) progressPaint else backgroundPaint)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Shares the width left after max-1 gaps evenly, e.g. width 300px, spacing 4px and max 3
        // give (300-8)/3 ≈ 97.3px per bar, and bar 1 starts at 101.3px. The view's height comes
        // from super.onMeasure, not from itemHeight.
        itemWidth = (measuredWidth - spacing * (max - 1)) / max.toFloat()
        rects.forEachIndexed { i, rectF ->
            val left = (itemWidth + spacing) * i
            rectF.set(
                left,
                0f,
                left + itemWidth,
                itemHeight
            )
        }
    }

    fun setMax(newMax: Int) {
        if (max == newMax) {
            return
        }
        if (max > newMax) {
            // Shrinking drops rectangles from the front; which ones go does not matter, since
            // onMeasure rewrites the bounds of all that remain.
            while (rects.size > newMax) {
                rects.removeAt(0)
            }
        } else {
            for (i in max until newMax) {
                rects.add(RectF())
            }
        }
        max = newMax
        // New rectangles stay empty until the onMeasure that this layout request leads to.
        requestLayout()
    }

    fun setProgress(newProgress: Int) {
        progress = newProgress
        invalidate()
    }
}
