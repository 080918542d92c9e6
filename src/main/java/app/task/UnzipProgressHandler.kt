package app.task

import app.core.zip.ZipProgressMonitor
import com.syvonix.lib.applet.client.FinAppTrace
import common.Logger
import java.util.concurrent.ScheduledExecutorService

/**
 * Polls a ZipProgressMonitor on each scheduled run and passes its state to the callback.
 */
class UnzipProgressHandler(
    private val progressMonitor: ZipProgressMonitor,
    private val unZipCallback: ZipCallback?
) : (Long, ScheduledExecutorService) -> Unit {
    override fun invoke(counter: Long, executor: ScheduledExecutorService) {
        handleProgress(executor)
    }

    fun handleProgress(scheduler: ScheduledExecutorService) {
        // 根据解压进度显示
        when (progressMonitor.state) {
            // Each end state shuts down the polling scheduler, so the callback receives exactly
            // one final event.
            ZipProgressMonitor.State.SUCCESS -> {
                scheduler.shutdown()
                unZipCallback?.onSuccess()
                FinAppTrace.d("ZipUtil", "unzipFile onSuccess")
                return
            }
            ZipProgressMonitor.State.ERROR -> {
                scheduler.shutdown()
                // The failure message may be null when the monitor has no exception.
                unZipCallback?.onFailure(progressMonitor.exception?.localizedMessage)
                return
            }
            ZipProgressMonitor.State.CANCELLED -> {
                scheduler.shutdown()
                unZipCallback?.onCancelled()
                FinAppTrace.d("ZipUtil", "unzipFile onCancelled")
                return
            }
            else -> {
            }
        }
        // Progress is reported only while no end state has been reached.
        val progress = progressMonitor.progress
        unZipCallback?.onProgress(progress)
        Logger.log("unzipFile progress : ", progress, "ZipUtil")
    }
}
