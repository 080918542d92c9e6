/*
 * Replays a pre-encoded buffer as a request body: its size gives a known length, and writing a
 * snapshot leaves the buffer intact for repeated sends.
 */
package app.net.http

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink

class BufferedRequestBody(
    private val delegate: RequestBody,
    private val buffer: Buffer
) : RequestBody() {

    override fun contentLength(): Long {
        return buffer.size
    }

    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    override fun writeTo(sink: BufferedSink) {
        sink.write(buffer.snapshot())
    }
}
