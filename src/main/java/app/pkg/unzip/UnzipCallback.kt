/*
 * Forwards the unzip outcome for one named file to a FinCallback and logs each stage: success
 * becomes onSuccess(null), failure becomes error code -1 with the reason, and cancellation becomes
 * -2. Start and progress are only logged.
 */
package app.pkg.unzip

import app.task.ZipCallback
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback

private const val TAG = "PackageManager"

/**
 * 解包回调
 */
internal class UnzipCallback(
    val fileName: String,
    val callback: FinCallback<Unit?>
) : ZipCallback {
    override fun onSuccess() {
        FinAppTrace.d(TAG, "unzipFile onSuccess $fileName")
        callback.onSuccess(null)
    }

    override fun onFailure(reason: String?) {
        FinAppTrace.d(TAG, "unzipFile onFailure $fileName : $reason")
        callback.onError(-1, reason)
    }

    override fun onProgress(progress: Int) {
        FinAppTrace.d(TAG, "unzipFile onProgress $fileName : $progress")
    }

    override fun onStarted() {
        FinAppTrace.d(TAG, "unzipFile onStarted $fileName")
    }

    override fun onCancelled() {
        FinAppTrace.d(TAG, "onCancelled $fileName")
        // Cancellation uses -2 and a fixed message, so callers can tell it apart from a failure's
        // -1.
        callback.onError(-2, "onCancelled")
    }

}
