package app.task

import net.lingala.zip4j.progress.ProgressMonitor
import com.syvonix.lib.applet.client.FinAppTrace
import app.log.Logger
import java.util.concurrent.ScheduledExecutorService

/**
 * Polls a zip4j ProgressMonitor on each scheduled run and passes its result to the callback.
 */
class UnzipProgressHandler(
    private val progressMonitor: ProgressMonitor,
    private val unZipCallback: ZipCallback?
) : (Long, ScheduledExecutorService) -> Unit {
    override fun invoke(counter: Long, executor: ScheduledExecutorService) {
        handleProgress(executor)
    }

    fun handleProgress(scheduler: ScheduledExecutorService) {
        // Runs already queued on the main thread when an end state shut the scheduler down
        if (scheduler.isShutdown) return
        // 根据解压进度显示
        when (progressMonitor.result) {
            // Each end state shuts down the polling scheduler, so the callback receives exactly
            // one final event.
            ProgressMonitor.Result.SUCCESS -> {
                scheduler.shutdown()
                unZipCallback?.onSuccess()
                FinAppTrace.d("ZipUtil", "unzipFile onSuccess")
                return
            }
            ProgressMonitor.Result.ERROR -> {
                scheduler.shutdown()
                // The failure message may be null when the monitor has no exception.
                unZipCallback?.onFailure(progressMonitor.exception?.localizedMessage)
                return
            }
            ProgressMonitor.Result.CANCELLED -> {
                scheduler.shutdown()
                unZipCallback?.onCancelled()
                FinAppTrace.d("ZipUtil", "unzipFile onCancelled")
                return
            }
            else -> {
            }
        }
        // Progress is reported only while no end state has been reached.
        val progress = progressMonitor.percentDone
        unZipCallback?.onProgress(progress)
        Logger.log("unzipFile progress : ", progress, "ZipUtil")
    }
}
