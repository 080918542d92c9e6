/*
 * Handles a failed frame capture by logging the throwable under the VideoPlayer tag and printing
 * its stack trace.
 */
package app.media.video

import com.syvonix.lib.applet.client.FinAppTrace

object CaptureErrorLogger : (Throwable) -> Unit {

    override fun invoke(e: Throwable) {
        FinAppTrace.d("VideoPlayer", "capture onError $e")
        e.printStackTrace()
    }
}
