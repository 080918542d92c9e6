/*
 * Keeps the list of SocketTask objects keyed by socketId, opens OkHttp WebSockets for them and
 * forwards their events to the applet service layer. createSocket reuses or makes a task, closes
 * any earlier socket on it, builds the request and stores the new socket on the task. Send and
 * close calls look the task up by socketId and return null on success or an error string.
 * SocketListener calls the notify methods from OkHttp's threads, and they post JSON events to the
 * UI thread through notifyServiceSubscribeHandler. The bridge object itself is the lock shared by
 * createSocket and the listener's checks.
 */
package app.websocket

import app.task.HttpUtil
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okio.ByteString
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class SocketBridge(val activity: FinAppHomeActivity) : SocketTask.SocketCallback {

    /**
     * WebSocket client list
     */
    val webSocketClients: MutableList<SocketTask> by lazy {
        // Lookups go by socketId with find, which returns the first matching entry.
        mutableListOf<SocketTask>()
    }

    /**
     * Runs under the bridge's lock, which the socket listeners take to check that their socket is
     * still the task's, so a replaced socket's events wait until its replacement is in place.
     */
    fun createSocket(
        socketId: String,
        url: String,
        header: JSONObject?,
        protocols: List<String>?,
        timeout: Long?
    ): String? = synchronized(this) {
        var task = webSocketClients.find {
            it.socketId == socketId
        }

        // A new id gets a fresh task, while a known id keeps its task object, so listeners made
        // for the old socket still see the same task and can compare its webSocket with their own.
        if (task == null) {
            task = SocketTask(socketId, this)
        } else {
            // clean old webSocket
            task.close(1000, "close last webSocket(socketId=$socketId) when createSocketTask")
        }

        // Example: timeout 5000 gives a client derived from the shared one with a 5000 ms connect
        // timeout, keeping the shared read, write, ping and TLS settings; 0 or null keeps the 100
        // s default.
        val newWithTimeout = if (timeout != null && timeout > 0L) {
            SocketTask.okHttpClient.newBuilder().apply {
                connectTimeout(timeout, TimeUnit.MILLISECONDS)
            }
        } else null

        // With no timeout, the shared client is used as is and no builder is made.
        val newClient = newWithTimeout?.build() ?: SocketTask.okHttpClient

        val request = Request.Builder().apply {
            // url throws IllegalArgumentException for strings that are not valid http, https, ws
            // or wss URLs.
            url(url)
            header?.let {
                // Header values come from the JSON object as strings; toHeaders rejects names or
                // values it considers invalid by throwing.
                headers(HttpUtil.toMap(it).toHeaders())
            }
            // Subprotocol names are offered to the server in the handshake's protocol header.
            protocols?.takeIf { it.isNotEmpty() }?.let { header("Sec-WebSocket-Protocol", it.joinToString(", ")) }
        }.build()
        // newWebSocket starts connecting asynchronously; the socket is stored on the task while
        // the lock is held, so a listener check that arrives during this block waits and then sees
        // the new socket.
        task.webSocket = newClient.newWebSocket(request, SocketListener(task))

        webSocketClients.add(task)
        null
    }

    fun sendBytes(socketId: String, data: ByteString): String? {
        webSocketClients.find {
            it.socketId == socketId
        }?.run {
            // OkHttp's send returns false when the socket is closing or closed, or when the
            // outgoing queue would grow past its limit; a task with no socket also counts as
            // failure.
            val success = webSocket?.send(data) == true
            return if (!success) {
                "failed to send"
            } else {
                null
            }
        } ?: run {
            return "WebSocket with socketId $socketId dose not exist"
        }
    }

    fun notifyOpen(socketId: String, header: String) {
        // Events are delivered on the UI thread; header is already a JSON string, so it is stored
        // as a string value inside the event object.
        activity.runOnUiThread {
            activity.notifyServiceSubscribeHandler(
                "onSocketOpen",
                JSONObject().apply {
                    put("socketId", socketId)
                    put("header", header)
                }.toString(),
                0
            )
        }
    }

    fun sendText(socketId: String, data: String): String? {
        webSocketClients.find {
            it.socketId == socketId
        }?.run {
            val success = webSocket?.send(data) == true
            return if (!success) {
                "failed to send"
            } else {
                null
            }
        } ?: run {
            return "WebSocket with socketId $socketId dose not exist"
        }
    }

    fun notifyClosed(socketId: String, code: Int, reason: String?) {
        // When reason is null, JSONObject.put removes the key, so the event then has no reason
        // field; onFailure sends code -1 here.
        activity.runOnUiThread {
            activity.notifyServiceSubscribeHandler(
                "onSocketClose",
                JSONObject().apply {
                    put("socketId", socketId)
                    put("code", code)
                    put("reason", reason)
                }.toString(),
                0
            )
        }
    }

    fun notifyMessage(socketId: String, data: String) {
        activity.runOnUiThread {
            activity.notifyServiceSubscribeHandler(
                "onSocketMessage",
                JSONObject().apply {
                    put("socketId", socketId)
                    put("data", data)
                }.toString(),
                0
            )
        }
    }

    /**
     * close is true only when a socket exists and OkHttp accepts the close; OkHttp throws for
     * close codes outside the valid range or reasons longer than 123 bytes.
     */
    fun closeSocket(socketId: String, code: Int, reason: String?): String? {
        webSocketClients.find {
            it.socketId == socketId
        }?.run {
            return if (close(code, reason)) {
                null
            } else {
                "failed to close"
            }
        } ?: run {
            return "WebSocket with socketId $socketId dose not exist"
        }
    }

    fun notifyError(socketId: String, errMsg: String) {
        // onFailure sends this right after an onSocketClose with code -1; the event object holds
        // only errMsg.
        activity.runOnUiThread {
            activity.notifyServiceSubscribeHandler(
                "onSocketError",
                JSONObject()
                    .put("errMsg", errMsg)
                    .toString(),
                0
            )
        }
    }

    fun notifyBinaryMessage(socketId: String, data: ByteString) {
        // Binary frames reach the service as Base64 text with isBase64 true, the same form
        // sendSocketMessage accepts for outgoing bytes.
        activity.runOnUiThread {
            activity.notifyServiceSubscribeHandler(
                "onSocketMessage",
                JSONObject().apply {
                    put("socketId", socketId)
                    put("data", data.base64())
                    put("isBase64", true)
                }.toString(),
                0
            )
        }
    }
}
