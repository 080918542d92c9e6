/*
 * Owns one DatagramSocket for a socketId, along with a background thread that reads datagrams from
 * it and reports each one through the manager. Binding code outside this class sets socket and
 * localPort and then calls startReceiving, while close stops the loop and releases the socket. A
 * single receive buffer and packet are reused for every datagram.
 */
package app.udp

import com.syvonix.lib.applet.client.FinAppTrace
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet6Address

class UdpSocketSession(val socketId: String, private val manager: SocketCallback) {

    /**
     * An empty marker interface; the receiver loop casts it back to UdpSocketManager.
     */
    interface SocketCallback

    @Volatile
    var localPort: Int? = null

    private val receiveBuffer by lazy {
        // Datagrams longer than 1024 bytes are cut to this size by receive.
        ByteArray(1024)
    }

    private val datagramPacket by lazy {
        DatagramPacket(receiveBuffer, receiveBuffer.size)
    }

    var socket: DatagramSocket? = null

    private var running = false
    @Volatile
    private var receiverThread: Thread? = null

    /**
     * Closing the socket makes a pending receive throw, which ends the receiver loop.
     */
    fun close() {
        running = false
        try {
            receiverThread?.interrupt()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        socket?.close()
        localPort = null
    }

    fun startReceiving() {
        val receiverThread = Thread {
            while (running) {
                try {
                    this@UdpSocketSession.socket?.receive(datagramPacket)
                } catch (e: Exception) {
                    e.printStackTrace()
                    (manager as UdpSocketManager).notifyError(
                        e.message
                            ?: ""
                    )
                    // A rebind closes the old socket after a new receiver thread may already be
                    // recorded, so only the current thread may close the session and an older
                    // thread just exits.
                    if (Thread.currentThread() === this@UdpSocketSession.receiverThread) {
                        close()
                    }
                    break
                }
                // Zero-length datagrams are not reported.
                if (datagramPacket.length == 0) {
                    continue
                }

                val data = datagramPacket.data
                val message = String(data, 0, datagramPacket.length)
                FinAppTrace.d(TAG, "receiveMessage message : $message")
                val address = datagramPacket.address
                val family = if (address is Inet6Address) {
                    "IPv6"
                } else {
                    "IPv4"
                }
                (manager as UdpSocketManager).notifyMessage(
                    socketId,
                    address.hostAddress,
                    family,
                    datagramPacket.port,
                    datagramPacket.length,
                    message
                )
                // receive shrinks the packet length to the datagram size, for example to 10 after
                // a 10-byte datagram; resetting it lets the next datagram use the full buffer.
                datagramPacket.length = receiveBuffer.size
            }
        }
        running = true
        this@UdpSocketSession.receiverThread = receiverThread
        receiverThread.start()
    }

    companion object {
        private const val TAG = "UDPSocket"
    }
}
