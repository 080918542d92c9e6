package app.common.util

import android.app.Activity
import android.content.Context

/**
 * True when [context] is not an Activity, so starting an activity from it needs a new task.
 */
class NotActivityCheck(private val context: Context) : () -> Boolean {
    /**
     * A ContextWrapper around an Activity is not an Activity, so this returns true for it.
     */
    override fun invoke(): Boolean {
        return context !is Activity
    }
}
