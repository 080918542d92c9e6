/*
 * Runnable that, when run, sets the activity's task description, shown in the recents screen, to
 * the given label and logo.
 */
package app.applet.load

import android.app.ActivityManager
import android.graphics.Bitmap
import android.app.Activity

internal class TaskDescriptionUpdater constructor(
    private val activity: Activity,
    private val label: String,
    private val logoBitmap: Bitmap,
) : Runnable {
    override fun run() {
        activity.setTaskDescription(ActivityManager.TaskDescription(label, logoBitmap))
    }
}
