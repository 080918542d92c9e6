/*
 * Receives media scanner completion callbacks and only logs the scanned path and the content URI
 * it returned; it does nothing else.
 */
package app.media.video

import android.media.MediaScannerConnection
import android.net.Uri
import com.syvonix.lib.applet.client.FinAppTrace

/**
 * @description 媒体库DB更新监听器
 */

object MediaScanListener : MediaScannerConnection.OnScanCompletedListener {
    override fun onScanCompleted(path: String?, scanUri: Uri?) {
        FinAppTrace.d("VideoPlayer", "scanFile(path=$path, scanUri=$scanUri)")
    }
}
