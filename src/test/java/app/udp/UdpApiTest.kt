/*
 * Checks AppletBridge's UDP calls against a plain DatagramSocket on loopback: create, bind, send,
 * a reply received as an onUDPMessage event, and close. It then checks the error messages for an
 * unknown socket id and an unbound socket id.
 */
package app.udp

import app.api.check.AppletBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress

@RunWith(RobolectricTestRunner::class)
class UdpApiTest {

    @Test
    fun udpSocketSendsAndReceives() {
        val bridge = AppletBridge()
        // Port 0 lets the system pick a free port. The 5 s timeout makes receive throw instead of
        // hanging if no datagram arrives.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { peer ->
            peer.soTimeout = 5000
            assertEquals("createUDPSocket:ok", bridge.sync("createUDPSocket", JSONObject().put("socketId", "u1")).getString("errMsg"))
            // Binding without a port returns the port actually bound. The test needs it as the
            // reply address and to check the packet's source.
            val port = bridge.sync("bindUDPPort", JSONObject().put("socketId", "u1")).getInt("port")
            bridge.sync("sendUDPMessage", JSONObject().put("socketId", "u1").put("address", "127.0.0.1").put("port", peer.localPort).put("message", "ping"))

            val packet = DatagramPacket(ByteArray(64), 64)
            peer.receive(packet)
            assertEquals("ping", String(packet.data, 0, packet.length))
            // The datagram's source port must be the bound port, so the message was sent from the
            // bound socket.
            assertEquals(port, packet.port)
            peer.send(DatagramPacket("pong".toByteArray(), 4, InetAddress.getLoopbackAddress(), port))

            // single() requires exactly one recorded event, already present when events is read
            // right after the reply.
            val message = bridge.events("onUDPMessage").single()
            assertEquals("pong", message.getString("message"))
            assertEquals(peer.localPort, message.getInt("port"))
            assertEquals("closeUDPSocket:ok", bridge.sync("closeUDPSocket", JSONObject().put("socketId", "u1")).getString("errMsg"))
        }
        assertEquals("sendUDPMessage:fail UDP Socket with socketId \"u9\" dose not exist",
            bridge.sync("sendUDPMessage", JSONObject().put("socketId", "u9").put("address", "127.0.0.1").put("port", 9)).getString("errMsg"))
        // u2 is created but never bound, so the send fails with the not-bound message rather than
        // the unknown-socket one.
        bridge.sync("createUDPSocket", JSONObject().put("socketId", "u2"))
        assertEquals("sendUDPMessage:fail UDP Socket with socketId \"u2\" is not bound",
            bridge.sync("sendUDPMessage", JSONObject().put("socketId", "u2").put("address", "127.0.0.1").put("port", 9).put("message", "x")).getString("errMsg"))
    }
}
