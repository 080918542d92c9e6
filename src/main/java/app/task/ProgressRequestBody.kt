/*
 * Writes the wrapped body through a counting sink. After each write it calls the listener with the
 * bytes written so far, the total length, and whether that total equals the length.
 */
package app.task

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Sends [body] unchanged and reports to [listener] after each chunk written.
 */
class ProgressRequestBody(
    private val body: RequestBody,
    private val listener: ProgressListener
) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val contentLength = contentLength()
        var bytesWritten = 0L
        val countingSink = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                bytesWritten += byteCount
                listener.onProgress(bytesWritten, contentLength, bytesWritten == contentLength)
            }
        }.buffer()
        body.writeTo(countingSink)
        // Flushing pushes any bytes still held in the buffer into the counting sink, so the last
        // chunk is counted before writeTo returns.
        countingSink.flush()
    }
}
