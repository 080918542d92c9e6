/*
 * An OkHttp interceptor that replaces each response body with one whose reads report progress. The
 * new body reads the original source through a forwarding source that adds up the bytes each read
 * returns. After every read it calls the listener with the running total, the original content
 * length, and whether end of stream (-1) was reached. Type and length are taken from the original
 * body.
 */
package app.task

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * A network interceptor whose responses report to [listener] while their body is read.
 */
class ProgressListenerWrapper(private val listener: ProgressListener) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // A response without a body is returned unchanged.
        val body = response.body ?: return response
        return response.newBuilder().body(ProgressResponseBody(body, listener)).build()
    }

    private class ProgressResponseBody(
        private val body: ResponseBody,
        private val listener: ProgressListener
    ) : ResponseBody() {

        /**
         * Built lazily and then kept, so every source() call returns the same stream and the
         * running total never restarts.
         */
        private val source: BufferedSource by lazy {
            object : ForwardingSource(body.source()) {
                var totalBytesRead = 0L

                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    if (bytesRead != -1L) {
                        totalBytesRead += bytesRead
                    }
                    listener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1L)
                    return bytesRead
                }
            }.buffer()
        }

        override fun contentType(): MediaType? = body.contentType()

        override fun contentLength(): Long = body.contentLength()

        override fun source(): BufferedSource = source
    }
}
