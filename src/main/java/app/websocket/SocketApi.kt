/*
 * Exposes three applet calls (creating, closing and sending on a WebSocket) and routes each to a
 * lazily built SocketBridge that owns the open sockets. invoke reads the call's JSON parameters
 * and hands them to the bridge. It then turns the bridge's result into the callback: null means
 * success, and any other string is passed to fail as the message. Socket creation first checks the
 * URL against the runtime's allowed socket domains, and it fails at once when no domain checker is
 * set. On destroy each tracked socket is closed with code 1000 and the list is emptied.
 */
package app.websocket

import android.util.Base64
import app.applet.load.FinAppState
import app.util.jsonArrayToList
import okio.ByteString.Companion.toByteString
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * WebSocket 模块.
 */
class SocketApi(activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Each name here must match a branch of the when in invoke to have any effect.
     */
    override fun apis(): Array<String> {
        return arrayOf("createSocketTask", "closeSocket", "sendSocketMessage")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("WebSocketModule", "invoke event:$event, param:$param")
        when (event) {
            "createSocketTask" -> {
                val domainChecker = FinAppState.domainChecker
                // Without a checker the URL cannot be vetted, so the call fails before any socket
                // is made.
                if (domainChecker == null) {
                    callback.onFail()
                    return
                }

                val url = param.optString("url")
                // The allowed list comes from the runtime's service socket domains and may be
                // null; checkDomain decides what a null list means.
                val checkResult = domainChecker.checkDomain(
                    "socket",
                    domainChecker.appRuntimeDomain?.service?.socket,
                    url
                )
                if (!checkResult.isLegal()) {
                    illegalDomain(callback, "createSocketTask", checkResult)
                    return
                }

                val socketId = param.optString("socketId")
                val header = param.optJSONObject("header")
                val protocols = param.optJSONArray("protocols")
                // optLong yields 0 when the key is missing, which createSocket treats as no custom
                // timeout.
                val timeout = param.optLong("timeout")
                val errorMessage = socketBridge.createSocket(
                    socketId,
                    url,
                    header,
                    protocols.jsonArrayToList(),
                    timeout
                )
                if (errorMessage == null) {
                    callback.onSuccess(null)
                } else {
                    callback.fail(errorMessage)
                }
            }
            "closeSocket" -> {
                val socketId = param.optString("socketId")
                // An absent code defaults to 1000, the WebSocket normal-closure code.
                val code = param.optInt("code", 1000)
                val reason = param.optString("reason")
                val errorMessage =
                    socketBridge.closeSocket(socketId, code, reason)
                if (errorMessage == null) {
                    callback.onSuccess(null)
                } else {
                    callback.fail(errorMessage)
                }
            }
            "sendSocketMessage" -> {
                val socketId = param.optString("socketId")
                val data = param.optString("data")
                // With isBase64 true the data string is decoded to bytes and sent as a binary
                // frame; otherwise the string goes out unchanged as a text frame.
                val errorMessage = if (param.optBoolean("isBase64")) {
                    val byte = Base64.decode(data, Base64.DEFAULT)
                    socketBridge.sendBytes(socketId, byte.toByteString(0, byte.size))
                } else {
                    socketBridge.sendText(socketId, data)
                }

                if (errorMessage == null) {
                    callback.onSuccess(null)
                } else {
                    callback.fail(errorMessage)
                }
            }
        }
    }

    override fun onDestroy() {
        // Each close starts the closing handshake with code 1000, and clearing the list afterwards
        // means later send or close calls find no socket.
        socketBridge.webSocketClients.iterator().let {
            while (it.hasNext()) {
                it.next().close(1000, "applet destroy")
            }
        }
        socketBridge.webSocketClients.clear()
    }

    /**
     * Built on first use, so the bridge and its list come into being the first time invoke or
     * onDestroy touches them.
     */
    val socketBridge: SocketBridge by lazy { SocketBridge(activity) }
}
