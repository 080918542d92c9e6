/*
 * Compound view that pairs a SeekBar with two labels showing the current and maximum positions as
 * clock text, with both values read as milliseconds by formatTime. The layout is inflated in init
 * before the property initialisers below call findViewById, and that order must be kept. Set the
 * max before the progress, because setProgress clamps to whatever max is current.
 */
package com.syvonix.lib.applet.modules.media

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import com.syvonix.lib.applet.R

class VideoSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {

        fun formatTime(time: Long): String {
            // Below one hour the result is mm:ss, otherwise h:mm:ss; for example 75000 gives 01:15
            // and 3723000 gives 01:02:03.
            return if (time < 60 * 60 * 1000) {
                "%02d:%02d".format(time / 60000, (time / 1000) % 60)
            } else {
                "%02d:%02d:%02d".format(time / 3600000, (time / 60000) % 60, (time / 1000) % 60)
            }
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_video_player_seek_bar, this)
    }

    private val seekBar: SeekBar = findViewById(R.id.seekBar)
    private val tvProgress: TextView = findViewById(R.id.tvProgress)
    private val tvMax: TextView = findViewById(R.id.tvMax)

    fun setProgress(progress: Int) {
        // Clamping keeps the label in line with the bar: with max 60000, a progress of 90000 shows
        // 01:00.
        val realProgress = Math.min(progress, seekBar.max)
        seekBar.progress = realProgress
        tvProgress.text = formatTime(realProgress.toLong())
    }

    fun setMax(max: Int) {
        seekBar.max = max
        tvMax.text = formatTime(max.toLong())
    }

    fun setOnSeekBarChangeListener(listener: SeekBar.OnSeekBarChangeListener) {
        seekBar.setOnSeekBarChangeListener(listener)
    }

}
