package app.task

/**
 * Told how many bytes of a body have passed so far, of how many, and whether the body is done.
 */
interface ProgressListener {
    /**
     * contentLength is -1 when the length is unknown.
     */
    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}
