/*
 * Gzip-compresses the delegate's bytes as they are written, keeping its content type; length is -1
 * because the compressed size is unknown until writing ends.
 */
package app.net.http

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

class GzipRequestBody(private val delegate: RequestBody?) : RequestBody() {

    override fun writeTo(sink: BufferedSink) {
        val buffer = GzipSink(sink).buffer()
        delegate?.writeTo(buffer)
        buffer.close()
    }

    override fun contentType(): MediaType? {
        return delegate?.contentType()
    }

    override fun contentLength(): Long {
        return -1
    }
}
