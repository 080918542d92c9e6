/*
 * Receives a sync result and, on the UI thread, marks the callback's owner as synced. It then runs
 * UnzipCheckTask with that callback and result on the owner activity's UI thread.
 */
package app.download

import android.content.Context
import app.applet.load.OwnerCallback
import app.applet.load.UnzipCheckTask
import app.async.AsyncRunner

class SyncResultNotifier(
    private val context: Context,
    private val callback: DownloadCallbacks.Callback
) : (Boolean) -> Unit {
    override fun invoke(result: Boolean) {
        AsyncRunner.runOnUiThread(context) {
            // The callback must also implement OwnerCallback, or this cast throws
            // ClassCastException.
            with(callback as OwnerCallback) {
                owner.miniAppSynced = true
                owner.activity.runOnUiThread(UnzipCheckTask(callback, result))
            }
        }
    }
}
