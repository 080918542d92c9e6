/*
 * Badge label that hides when blank, shows "..." past three characters, and sizes itself by text
 * length.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import app.util.dipToPx
import com.syvonix.lib.applet.R

class BadgeView : AppCompatTextView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    /**
     * An overload, not an override: only calls passing a String? come here, and text set as a
     * CharSequence skips this logic.
     */
    fun setText(text: String?) {
        if (text.isNullOrBlank()) {
            visibility = View.GONE
        } else {
            visibility = View.VISIBLE
            val len = text.length
            if (len > 3) {
                super.setText("...")
            } else {
                super.setText(text)
            }
            val drawableId: Int
            // Uses the original length: "7" gets a fixed 18dp oval, while "42" and a truncated
            // "1234" wrap on a rectangle.
            if (len < 2) {
                layoutParams.width = context.dipToPx(18F)
                drawableId = R.drawable.fin_applet_shape_badge_oval
            } else {
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                drawableId = R.drawable.fin_applet_shape_badge_rectangle
            }
            setBackgroundResource(drawableId)
            // The width was changed in place on layoutParams, so a new layout pass is requested to
            // apply it.
            requestLayout()
        }
    }
}
