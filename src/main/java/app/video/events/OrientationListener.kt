/*
 * Sorts raw sensor angles into three orientation values (0, -90, 90) and, when the value changes,
 * schedules a delayed rotation on the main thread through the subclass's rotate task. Subclasses
 * must also implement VideoGestureController.VideoOrientationListener, because the handler casts
 * itself to it.
 */
package app.video.events

import android.content.Context
import android.provider.Settings
import android.view.OrientationEventListener
import app.task.mainHandler
import app.video.VideoGestureController

abstract class OrientationListener(context: Context) : OrientationEventListener(context) {
    /**
     * Last value seen; -1 means none yet, so the first known reading always counts as a change.
     */
    var orientation = -1

    final override fun onOrientationChanged(orientation: Int) {
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return
        // Example: 30° or 330° map to 0, 100° to -90, 200° to 90.
        val newOrientation = if (orientation in 0..45 || orientation >= 315) {
            0
        } else if (orientation < 180 || orientation >= 315) {
            -90
        } else {
            90
        }
        if (this.orientation != newOrientation) {
            val listener = this as VideoGestureController.VideoOrientationListener
            // Rotation only follows the sensor when auto-rotate is on and no rotation is already scheduled
            if (Settings.System.getInt(listener.context.contentResolver, "accelerometer_rotation", 0) == 1
                && !listener.rotateTask.pending
            ) {
                mainHandler.removeCallbacks(listener.rotateTask)
                val rotateTask = listener.rotateTask
                rotateTask.orientation = newOrientation
                rotateTask.pending = true
                // Because removeCallbacks runs just before this post, at most one post of the task
                // is queued; it runs 400 ms later.
                mainHandler.postDelayed(listener.rotateTask, 400L)
            }
            listener.currentOrientation = newOrientation
            this.orientation = newOrientation
        }
    }
}
