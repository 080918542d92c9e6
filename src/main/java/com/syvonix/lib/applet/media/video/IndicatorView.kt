/*
 * Wraps an icon and a segmented Indicator in a vertical, centered LinearLayout that starts hidden.
 * show sets the icon and the segment count and makes it visible, setProgress forwards to the
 * Indicator, and hide takes it out of the layout again. The three constructors repeat the same
 * setup.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.syvonix.lib.applet.R

internal class IndicatorView : LinearLayout {
    private val icon: ImageView
    private val indicator: Indicator

    constructor(context: Context?) : super(context) {
        val density = this.context.resources.displayMetrics.density
        orientation = VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
        // Inflates with attachToRoot true, so the layout's children join this view; it must
        // contain an ImageView with id icon and an Indicator with id indicator, or filling the
        // non-null fields fails.
        LayoutInflater.from(this.context).inflate(R.layout.fin_applet_layout_indicator_view, this, true)
        icon = findViewById<ImageView>(R.id.icon)
        indicator = findViewById<Indicator>(R.id.indicator)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        val density = this.context.resources.displayMetrics.density
        orientation = VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
        LayoutInflater.from(this.context).inflate(R.layout.fin_applet_layout_indicator_view, this, true)
        icon = findViewById<ImageView>(R.id.icon)
        indicator = findViewById<Indicator>(R.id.indicator)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val density = this.context.resources.displayMetrics.density
        orientation = VERTICAL
        gravity = Gravity.CENTER
        visibility = View.GONE
        LayoutInflater.from(this.context).inflate(R.layout.fin_applet_layout_indicator_view, this, true)
        icon = findViewById<ImageView>(R.id.icon)
        indicator = findViewById<Indicator>(R.id.indicator)
    }

    fun show(
        imageRes: Int,
        max: Int
    ) {
        icon.setImageResource(imageRes)
        // The segment count changes here but the Indicator keeps its previous progress value,
        // which is not reset.
        indicator.setMax(max)
        visibility = View.VISIBLE
    }

    fun setProgress(progress: Int) {
        indicator.setProgress(progress)
    }

    fun hide() {
        visibility = View.GONE
    }
}
