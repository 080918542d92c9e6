/*
 * Exposes four UDP operations to the applet host as synchronous calls that return result strings,
 * and forwards each one to a single shared UdpSocketManager. invokeSync picks a handler by event
 * name. Each handler checks its JSON parameters and returns a failure result at the first one that
 * is missing; otherwise it turns the manager's answer into a success or failure result string. A
 * socket is used in the order create, bind, send any number of times, then close, and the manager
 * rejects a bind or send for a socketId that was never created. The manager is built on first use
 * and lives as long as this handler.
 */
package app.udp

import app.api.check.ApiHandlerBase
import app.util.isJsonEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class UdpApiHandler(activity: FinAppHomeActivity) : ApiHandlerBase(activity) {

    /**
     * Holds every session for this handler, so a socket created by one call is found by later
     * calls through its socketId.
     */
    private val udpSocketManager: UdpSocketManager by lazy {
        UdpSocketManager(activity)
    }

    /**
     * Callback-style calls do nothing here; every UDP event is answered synchronously through
     * invokeSync.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
    }

    override fun invokeSync(event: String, param: JSONObject): String? {
        // Unknown events return null rather than a failure result.
        return when (event) {
            EVENT_CREATE_UDP_SOCKET -> createSocket(param)
            EVENT_BIND_UDP_PORT -> bindPort(param)
            EVENT_SEND_UDP_MESSAGE -> sendMessage(param)
            EVENT_CLOSE_UDP_SOCKET -> closeSocket(param)
            else -> null
        }
    }

    private fun closeSocket(json: JSONObject): String? {
        if (json.isJsonEmpty()) {
            return failResult(EVENT_CLOSE_UDP_SOCKET, "param is empty")
        }

        val socketId = json.optString(PARAM_SOCKET_ID)
        if (socketId.isNullOrBlank()) {
            return failResult(EVENT_CLOSE_UDP_SOCKET, "socketId is $socketId")
        }

        // Closing keeps the session registered, so the same socketId can be bound again but cannot
        // be created again.
        return if (this@UdpApiHandler.udpSocketManager.closeSocket(socketId)) {
            successResult(EVENT_CLOSE_UDP_SOCKET).toString()
        } else {
            failResult(
                EVENT_CLOSE_UDP_SOCKET,
                "UDP Socket with socketId $socketId dose not exist"
            )
        }

    }

    private fun createSocket(json: JSONObject): String? {
        if (json.isJsonEmpty()) {
            return failResult(EVENT_CREATE_UDP_SOCKET, "param is empty")
        }
        val socketId = json.optString(PARAM_SOCKET_ID)
        if (socketId.isNullOrBlank()) {
            return failResult(EVENT_CREATE_UDP_SOCKET, "socketId is $socketId")
        }
        // Only registers a session; no OS socket exists until bindUDPPort succeeds, and sending
        // before then fails.
        return if (this@UdpApiHandler.udpSocketManager.createSocket(socketId)) {
            successResult(EVENT_CREATE_UDP_SOCKET).toString()
        } else {
            failResult(
                EVENT_CREATE_UDP_SOCKET,
                "UDP Socket with socketId $socketId already exist"
            )
        }
    }

    private fun sendMessage(json: JSONObject): String? {
        if (json.isJsonEmpty()) {
            return failResult(EVENT_SEND_UDP_MESSAGE, "param is empty")
        }

        val socketId = json.optString(PARAM_SOCKET_ID)
        if (socketId.isNullOrBlank()) {
            return failResult(EVENT_SEND_UDP_MESSAGE, "socketId is $socketId")
        }

        val address = json.optString(PARAM_ADDRESS)
        if (address.isNullOrBlank()) {
            return failResult(
                EVENT_SEND_UDP_MESSAGE,
                "address is $address"
            )
        }

        // -1 marks a missing port; optInt also falls back to it when the value cannot be read as a
        // number.
        val port = json.optInt(PARAM_PORT, -1)
        if (port == -1) {
            return failResult(EVENT_SEND_UDP_MESSAGE, "port is $port")
        }

        val message = json.optString(PARAM_MESSAGE)

        // A missing offset reads as 0, so sending starts at the first byte.
        val offset = json.optInt(PARAM_OFFSET)

        // Offset and length count bytes of the UTF-8 encoding, not characters; a missing or zero
        // length sends the whole message, so for "héllo" the length becomes 6 because é takes two
        // bytes.
        val length = json.optInt(PARAM_LENGTH).run {
            if (this == 0) {
                message.toByteArray().size
            } else {
                this
            }
        }
        // The manager returns null on success and an error text otherwise.
        val errMsg = udpSocketManager.sendMessage(
            socketId,
            address,
            port,
            message,
            offset,
            length
        )
        return if (errMsg == null) {
            successResult(EVENT_SEND_UDP_MESSAGE).toString()
        } else {
            failResult(EVENT_SEND_UDP_MESSAGE, errMsg)
        }
    }

    private fun bindPort(json: JSONObject): String {
        if (json.isJsonEmpty()) {
            return failResult(EVENT_BIND_UDP_PORT, "param is empty")
        }
        val socketId = json.optString(PARAM_SOCKET_ID)
        if (socketId.isNullOrBlank()) {
            return failResult(EVENT_BIND_UDP_PORT, "socketId is $socketId")
        }
        // Without a port the manager asks the system for a free one; with a port it binds the
        // session there, replacing any socket that is bound to a different port.
        val port = json.optInt(PARAM_PORT, -1)
        val result = this@UdpApiHandler.udpSocketManager.bindSocket(
            socketId,
            if (port == -1) null else port
        )
        // Success requires a non-negative bound port, which is echoed back to the caller under
        // "port".
        return if (result.first != null && result.first!! >= 0) {
            successResult(EVENT_BIND_UDP_PORT).put("port", result.first).toString()
        } else {
            // When the manager gives no error text, the failure names the port it reported, for
            // example "bound port is null".
            failResult(
                EVENT_BIND_UDP_PORT,
                if (result.second.isNullOrBlank()) "bound port is ${result.first}" else result.second!!
            )
        }
    }

    /**
     * Lists the events this handler answers, and must stay in step with the branches of
     * invokeSync.
     */
    override fun apis(): Array<String> {
        return arrayOf(
            EVENT_CREATE_UDP_SOCKET,
            EVENT_BIND_UDP_PORT,
            EVENT_SEND_UDP_MESSAGE,
            EVENT_CLOSE_UDP_SOCKET
        )
    }

    companion object {
        private const val EVENT_CREATE_UDP_SOCKET = "createUDPSocket"
        private const val EVENT_BIND_UDP_PORT = "bindUDPPort"
        private const val EVENT_SEND_UDP_MESSAGE = "sendUDPMessage"
        private const val EVENT_CLOSE_UDP_SOCKET = "closeUDPSocket"

        private const val PARAM_SOCKET_ID = "socketId"
        private const val PARAM_PORT = "port"
        private const val PARAM_ADDRESS = "address"
        private const val PARAM_MESSAGE = "message"
        private const val PARAM_OFFSET = "offset"
        private const val PARAM_LENGTH = "length"

    }
}
