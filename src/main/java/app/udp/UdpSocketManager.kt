/*
 * Keeps the UDP sessions of one activity, keyed by socketId, and carries out create, bind, send
 * and close on them for UdpApiHandler. Binding opens a DatagramSocket and starts the session's
 * receiver thread. That thread calls back into notifyMessage and notifyError, which hand JSON
 * payloads to the activity on its UI thread as onUDPMessage and onUDPError events. Sessions are
 * only ever added and never removed, so a closed socketId stays reserved and can be bound again.
 */
package app.udp

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketException
import org.json.JSONObject

class UdpSocketManager(private val activity: FinAppHomeActivity) : UdpSocketSession.SocketCallback {

    /**
     * Searched linearly by socketId; createSocket keeps the ids unique.
     */
    private val udpSockets by lazy {
        mutableListOf<UdpSocketSession>()
    }

    /**
     * Returns the port the session ends up bound to, or null, paired with an error text that is
     * null when no exception occurred.
     */
    fun bindSocket(socketId: String, port: Int?): Pair<Int?, String?> {
        val udpSocket = udpSockets.find { it.socketId == socketId }
        return if (udpSocket != null) {
            var e: SocketException? = null
            if (port != null) {
                // Moving to a different port closes the old socket first, which also stops its
                // receiver thread.
                if (udpSocket.localPort != null && port != udpSocket.localPort) {
                    udpSocket.close()
                }
                try {
                    udpSocket.socket = DatagramSocket(port)
                    udpSocket.localPort = udpSocket.socket!!.localPort
                    udpSocket.startReceiving()
                } catch (e1: SocketException) {
                    e1.printStackTrace()
                    e = e1
                }
            } else {
                // Without a requested port, a session that is already bound is left as it is and
                // its current port is returned, so repeated calls give the same port.
                if (udpSocket.localPort == null) {
                    try {
                        udpSocket.socket = DatagramSocket()
                        udpSocket.localPort = udpSocket.socket!!.localPort
                        udpSocket.startReceiving()
                    } catch (e1: SocketException) {
                        e1.printStackTrace()
                        e = e1
                    }
                }
            }
            // On failure localPort keeps its earlier value, or null if the session was just closed
            // or was never bound.
            udpSocket.localPort to e?.localizedMessage
        } else {
            null to "UDP Socket with socketId \"$socketId\" dose not exist"
        }
    }

    fun closeSocket(socketId: String): Boolean {
        // The session stays in the list after closing.
        return udpSockets.find { it.socketId == socketId }.run {
            if (this != null) {
                close()
                true
            } else {
                false
            }
        }
    }

    fun createSocket(socketId: String): Boolean {
        return if (udpSockets.find { it.socketId == socketId } == null) {
            udpSockets.add(UdpSocketSession(socketId, this))
            true
        } else {
            false
        }
    }

    /**
     * Runs on the receiver thread, so delivery to the activity is posted to its UI thread.
     */
    fun notifyError(errMsg: String) {
        try {
            val json = JSONObject().put("errMsg", errMsg)
            activity.runOnUiThread {
                activity.notifyServiceSubscribeHandler(
                    "onUDPError",
                    json.toString(),
                    0
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun sendMessage(
        socketId: String,
        address: String,
        port: Int,
        message: String,
        offset: Int,
        length: Int
    ): String? {
        return udpSockets.firstOrNull { it.socketId == socketId }.run {
            if (this != null) {
                FinAppTrace.d(TAG, "sendMessage : $address, $port, $message, $offset, $length")
                var errMsd: String? = null
                try {
                    // A host name is resolved here, on the calling thread, before the packet is
                    // built.
                    val ip = InetAddress.getByName(address)

                    val data = message.toByteArray()
                    // An offset and length that fall outside the encoded bytes make the
                    // DatagramPacket constructor throw, which is caught below and returned as the
                    // error text.
                    val packet = DatagramPacket(data, offset, length, ip, port)
                    // An unbound session has no socket, so nothing is sent and an error is
                    // reported.
                    (socket ?: throw SocketException("UDP Socket with socketId \"$socketId\" is not bound")).send(packet)
                    FinAppTrace.d(
                        TAG,
                        "sendMessage succeed : $message, $address, $port"
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    // An exception without a message yields an empty error text, which the handler
                    // still treats as a failure because only null means success.
                    errMsd = e.message ?: ""
                    FinAppTrace.d(
                        TAG,
                        "sendMessage failed : $message, $address, $port"
                    )
                }
                errMsd
            } else {
                "UDP Socket with socketId \"$socketId\" dose not exist"
            }
        }
    }

    /**
     * size is the received byte count, which can differ from message.length for multibyte text.
     */
    fun notifyMessage(
        socketId: String,
        address: String,
        family: String,
        port: Int,
        size: Int,
        message: String
    ) {
        try {
            val json = JSONObject().put("socketId", socketId)
                .put("address", address)
                .put("family", family)
                .put("port", port)
                .put("size", size)
                .put("message", message)
            activity.runOnUiThread {
                activity.notifyServiceSubscribeHandler(
                    "onUDPMessage",
                    json.toString(),
                    0
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private const val TAG = "UDPSocket"
    }
}
