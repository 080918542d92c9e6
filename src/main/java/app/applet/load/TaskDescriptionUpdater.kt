package app.applet.load

import android.app.ActivityManager
import android.graphics.Bitmap
import com.syvonix.lib.applet.main.FinAppBaseActivity

internal class TaskDescriptionUpdater constructor(
    private val host: FinAppBaseActivity.LogoLoadCallback,
    private val logoBitmap: Bitmap,
) : Runnable {
    /**
     * Updates the recents entry with the applet label and its loaded logo.
     */
    override fun run() {
        host.activity.setTaskDescription(ActivityManager.TaskDescription(host.label, logoBitmap))
    }
}
