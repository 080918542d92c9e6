/*
 * Pairs a socketId with its current OkHttp WebSocket and the callback that receives its events. It
 * also holds the lazily built OkHttpClient that sockets share unless createSocket is given a
 * custom connect timeout.
 */
package app.websocket

import app.net.http.SslHostnameVerifier
import app.network.http.sslSocketFactory
import okhttp3.OkHttpClient
import okhttp3.WebSocket
import java.util.concurrent.TimeUnit

/**
 * Representation of an WebSocket.
 */
class SocketTask(val socketId: String, val callback: SocketCallback) {

    var webSocket: WebSocket? = null

    /**
     * True only when a socket is set and OkHttp accepts the close; false when none was created or
     * it is already closing.
     */
    fun close(code: Int, reason: String?) = webSocket?.close(code, reason) == true

    /**
     * 自定义的WebSocket Callback
     */
    interface SocketCallback

    companion object ClientHolder {
        val okHttpClient: OkHttpClient by lazy {
            OkHttpClient.Builder().apply {
                // 100 second timeouts
                writeTimeout(100, TimeUnit.SECONDS)
                readTimeout(100, TimeUnit.SECONDS)
                connectTimeout(100, TimeUnit.SECONDS)
                // A ping every 20 s keeps the connection alive, and a missed pong fails the socket
                // through onFailure.
                pingInterval(20, TimeUnit.SECONDS)
                sslSocketFactory()
                hostnameVerifier(SslHostnameVerifier())
            }.build()
        }
    }
}
