/*
 * Receives OkHttp's WebSocket events for one socket, logs each and hands them to the bridge stored
 * as the task's callback. The response headers from the open handshake are sent as JSON, and text
 * and binary messages are forwarded as they come. On close or failure the listener first checks,
 * under the bridge's lock, that the task still holds this socket, so a socket replaced by
 * createSocket stays silent. onClosing only logs, and the close event comes from onClosed.
 */
package app.websocket

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.gSon

/**
 * WebSocketListener wrapper. Delivers the socket events to its socket manager.
 */
class SocketListener(val task: SocketTask) : WebSocketListener() {

    override fun onOpen(webSocket: WebSocket, response: Response) {
        FinAppTrace.d("WebSocketClient", "onOpen response=$response")
        // A header name repeated in the response keeps only its last value in the map.
        val map = mutableMapOf<String, String>()
        response.headers.let { headers ->
            for (i in 0 until headers.size) {
                val name = headers.name(i)
                val value = headers.value(i)
                map[name] = value
            }
        }
        // callback is cast to SocketBridge; a task built with any other SocketCallback would throw
        // ClassCastException here.
        task.run { (callback as SocketBridge).notifyOpen(socketId, gSon.toJson(map)) }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        FinAppTrace.d("WebSocketClient", "onClosing code=$code, reason=$reason")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        FinAppTrace.d("WebSocketClient", "onMessage text=$text")
        task.run { (callback as SocketBridge).notifyMessage(socketId, text) }
    }

    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
        FinAppTrace.d("WebSocketClient", "onMessage bytes=$bytes")
        task.run { (callback as SocketBridge).notifyBinaryMessage(socketId, bytes) }
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        FinAppTrace.d("WebSocketClient", "onClosed code=$code, reason=$reason")
        // A socket replaced by a new one with the same socketId no longer reports.
        if (synchronized(task.callback) { task.webSocket !== webSocket }) return
        task.run { (callback as SocketBridge).notifyClosed(socketId, code, reason) }
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        FinAppTrace.d("WebSocketClient", "onFailure error=$t, response=${response?.toString()}")
        val reason = t.toString()
        // A failure is reported as a close with code -1 followed by an error event, both carrying
        // the throwable's text.
        if (synchronized(task.callback) { task.webSocket !== webSocket }) return
        task.run {
            (callback as SocketBridge).notifyClosed(socketId, -1, reason)
            (callback as SocketBridge).notifyError(socketId, reason)
        }
    }
}
