package app.video.size

import java.io.File

/**
 * Progress of one CameraAsyncTask run, reported on the main thread.
 */
interface CompressTask {
    fun onStart()

    fun onSuccess(result: File)

    fun onProgress(percent: Float, timeCost: Long)

    fun onCancel()

    fun onError(e: Throwable?)

    fun onComplete(timeCost: Long)
}
