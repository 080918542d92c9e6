/*
 * Turns drags on a video view into brightness, volume and seek changes. handleEvent records the
 * press point. On the first move beyond SLOP it fixes one mode for the rest of the gesture, chosen
 * by the larger axis and, for vertical drags, by the half of the view that was pressed, and it
 * stores the value it starts from. Brightness and volume follow the finger on each move relative
 * to that start value, while a seek is applied only on release or cancel. RotateTask carries
 * orientation changes to the player.
 */
package app.video

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import app.media.video.GestureHandler
import app.video.events.OrientationListener
import app.video.player2.PlayerInstance
import kotlin.math.abs

/**
 * Gestures over a playing video: a vertical drag on the left half sets the brightness, on the
 * right half the volume, a horizontal drag seeks. With auto rotation the video follows the
 * device into and out of fullscreen.
 */
class VideoGestureController(private val view: View, private val player: PlayerInstance) : GestureHandler {

    override var enabled = true

    private val audioManager = view.context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var downX = 0f
    private var downY = 0f
    private var mode = MODE_NONE
    /**
     * The value when the mode was chosen: the playback position, the window brightness or the
     * stream volume. Each move is applied relative to it, not to the previous move.
     */
    private var startValue = 0f

    override fun handleEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                mode = MODE_NONE
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                if (mode == MODE_NONE) {
                    // Below SLOP on both axes, no mode is chosen and the event is not consumed.
                    if (abs(dx) < SLOP && abs(dy) < SLOP) return false
                    mode = when {
                        // A tie between dx and dy goes to the vertical modes.
                        abs(dx) > abs(dy) -> MODE_SEEK
                        downX < view.width / 2 -> MODE_BRIGHTNESS
                        else -> MODE_VOLUME
                    }
                    startValue = when (mode) {
                        MODE_SEEK -> player.currentPosition.toFloat()
                        MODE_BRIGHTNESS -> brightness()
                        else -> audioManager.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat()
                    }
                }
                // Coercing to at least 1 keeps a view with zero size from producing infinite
                // values.
                val height = view.height.coerceAtLeast(1)
                when (mode) {
                    // Dragging up (negative dy) raises the value, and the full view height spans
                    // 1.0. Example: with start 0.5 and height 1000, dy of -200 gives 0.7. The
                    // floor is 0.01, not 0.
                    MODE_BRIGHTNESS -> setBrightness((startValue - dy / height).coerceIn(0.01f, 1f))
                    MODE_VOLUME -> {
                        val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                        // The full view height spans the whole volume range. Example: max 15,
                        // height 1000, start 7, dy -400 gives 7 + 6 = 13, truncated and then
                        // clamped to 0..max.
                        val volume = (startValue - dy / height * max).toInt().coerceIn(0, max)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
                    }
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (mode == MODE_SEEK) {
                    val width = view.width.coerceAtLeast(1)
                    // Horizontal travel as a share of the width scales to the duration. Example:
                    // width 1000, duration 60000 ms, start 10000, and a drag of +250 px seeks to
                    // 25000, clamped to 0..duration.
                    val target = startValue + (event.x - downX) / width * player.duration
                    player.seekTo(target.toInt().coerceIn(0, player.duration))
                }
                mode = MODE_NONE
            }
        }
        return false
    }

    private fun brightness(): Float {
        val value = (view.context as? Activity)?.window?.attributes?.screenBrightness ?: -1f
        // A negative screenBrightness means the window follows the system setting, so 0.5 is used
        // as the starting point.
        return if (value < 0) 0.5f else value
    }

    private fun setBrightness(value: Float) {
        val window = (view.context as? Activity)?.window ?: return
        // The attributes are assigned back because the window applies a change only through this
        // setter.
        window.attributes = window.attributes.apply { screenBrightness = value }
    }

    /**
     * Rotation that OrientationListener schedules: turns the video to orientation (0 leaves
     * fullscreen, 90 and -90 enter it).
     */
    class RotateTask(private val player: PlayerInstance) : Runnable {
        /**
         * Cleared each time the task runs.
         */
        var pending = false
        var orientation = 0

        override fun run() {
            pending = false
            if (orientation == 0) player.exitFullscreen() else player.switchOrientation(orientation)
        }
    }

    /**
     * Holds a RotateTask for the player and the orientation last recorded.
     */
    class VideoOrientationListener(val context: Context, player: PlayerInstance) : OrientationListener(context) {
        val rotateTask = RotateTask(player)
        var currentOrientation = 0
    }

    companion object {
        /**
         * Distance in view touch coordinates that a move must exceed before a mode is chosen.
         */
        private const val SLOP = 24f
        private const val MODE_NONE = 0
        private const val MODE_SEEK = 1
        private const val MODE_BRIGHTNESS = 2
        private const val MODE_VOLUME = 3
    }
}
