/*
 * Compresses the bodies of requests already marked with a gzip Content-Encoding header, and passes
 * all other requests through unchanged.
 */
package app.net.http

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain
import okio.Buffer

class GzipRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        chain as RealInterceptorChain
        val originalRequest = chain.request()
        val requestBody = originalRequest.body
        if (requestBody == null || originalRequest.header("Content-Encoding") != "gzip") {
            return chain.proceed(originalRequest)
        }

        val requestBuilder = originalRequest.newBuilder()
        val method = originalRequest.method
        val newBody = GzipRequestBody(requestBody)
        // Compressing once into a buffer gives the sent body a real length instead of -1, and lets
        // it be written again on a retry.
        val buffer = Buffer()
        newBody.writeTo(buffer)
        requestBuilder.method(
            method,
            BufferedRequestBody(
                newBody,
                buffer
            )
        )
        val newRequest = requestBuilder.build()
        return chain.proceed(newRequest)
    }
}
