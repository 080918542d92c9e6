/*
 * Callback through which an unzip reports its start, its progress and its final success, failure
 * or cancellation.
 */
package app.task

/**
 * zip解压回调
 */
interface ZipCallback {
    fun onStarted()

    fun onSuccess()

    fun onFailure(error: String?)

    fun onProgress(progress: Int)

    fun onCancelled()
}
