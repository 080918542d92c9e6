/*
 * Exercises the applet's socket API through AppletBridge against WsPeer servers on loopback, and
 * each bridge's config lists the socket URLs it may use. Commands go through call and return their
 * answer. Events such as onSocketOpen, onSocketMessage, onSocketClose and onSocketError are read
 * with events, optionally with how many are expected. Each peer reports what it saw on its
 * received queue, which the assertions poll with a 5 s limit.
 */
package app.websocket

import app.api.check.AppletBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SocketApiTest {

    @Test
    fun socketTaskOpensSendsReceivesAndCloses() {
        val peer = WsPeer()
        val url = "ws://127.0.0.1:${peer.server.localPort}"
        val bridge = AppletBridge(JSONObject().put("socket", JSONArray().put(url)))
        // The URL adds a /chat path to the configured base, and the create still succeeds.
        assertEquals("createSocketTask:ok", bridge.call("createSocketTask", JSONObject().put("url", "$url/chat").put("socketId", "s1")
            .put("protocols", JSONArray().put("chat").put("v2"))).getString("errMsg"))
        assertEquals("s1", bridge.events("onSocketOpen").single().getString("socketId"))
        // The two protocols reach the handshake as one comma-separated header, which the peer
        // queues as the raw line.
        assertEquals("Sec-WebSocket-Protocol: chat, v2", peer.received.poll(5, TimeUnit.SECONDS))

        bridge.call("sendSocketMessage", JSONObject().put("socketId", "s1").put("data", "hello"))
        // With isBase64 the data AAEC is sent as the bytes it stands for, and the peer re-encodes
        // what it received, so binary:AAEC shows the bytes arrived unchanged.
        bridge.call("sendSocketMessage", JSONObject().put("socketId", "s1").put("data", "AAEC").put("isBase64", true))
        assertEquals("text:hello", peer.received.poll(5, TimeUnit.SECONDS))
        assertEquals("binary:AAEC", peer.received.poll(5, TimeUnit.SECONDS))
        // Both messages come back from the echoing peer, and the binary one is reported in Base64
        // with isBase64 set to true.
        val messages = bridge.events("onSocketMessage", 2)
        assertEquals("hello", messages[0].getString("data"))
        assertEquals("AAEC", messages[1].getString("data"))
        assertEquals(true, messages[1].getBoolean("isBase64"))

        bridge.call("closeSocket", JSONObject().put("socketId", "s1").put("code", 1000).put("reason", "bye"))
        // The peer echoes the close frame and stops, after which the bridge reports code 1000.
        assertEquals("close", peer.received.poll(5, TimeUnit.SECONDS))
        assertEquals(1000, bridge.events("onSocketClose").single().getInt("code"))
    }

    @Test
    fun creatingASocketIdAgainReplacesItsSocket() {
        val first = WsPeer()
        val second = WsPeer()
        val url = "ws://127.0.0.1:${first.server.localPort}"
        // Both peers' URLs are allowed, since the second create uses the other port.
        val bridge = AppletBridge(JSONObject().put("socket", JSONArray().put(url).put("ws://127.0.0.1:${second.server.localPort}")))
        bridge.call("createSocketTask", JSONObject().put("url", url).put("socketId", "s1"))
        bridge.events("onSocketOpen")
        bridge.call("createSocketTask", JSONObject().put("url", "ws://127.0.0.1:${second.server.localPort}").put("socketId", "s1"))
        bridge.events("onSocketOpen", 2)
        // Replacing s1 closes the first connection; the pause gives any close event from it time
        // to arrive, so the single onSocketClose checked below has to be the new socket's.
        assertEquals("close", first.received.poll(5, TimeUnit.SECONDS))
        Thread.sleep(300)
        // the old socket's close is not reported for the new one
        bridge.call("closeSocket", JSONObject().put("socketId", "s1").put("code", 1000).put("reason", "bye"))
        assertEquals("close", second.received.poll(5, TimeUnit.SECONDS))
        assertEquals("bye", bridge.events("onSocketClose").single().getString("reason"))
    }

    @Test
    fun refusedConnectionGivesSocketError() {
        // A port is bound and released at once, leaving a loopback port with nothing listening on
        // it, so the connection is refused.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val url = "ws://127.0.0.1:$port"
        val bridge = AppletBridge(JSONObject().put("socket", JSONArray().put(url)))
        bridge.call("createSocketTask", JSONObject().put("url", url).put("socketId", "s2"))
        // A failed connect is reported both as onSocketClose with code -1 and as a single
        // onSocketError.
        assertEquals(-1, bridge.events("onSocketClose").single().getInt("code"))
        bridge.events("onSocketError").single().getString("errMsg")
        // Sending on an id that was never created fails with this exact message text.
        assertEquals("sendSocketMessage:fail WebSocket with socketId s3 dose not exist",
            bridge.call("sendSocketMessage", JSONObject().put("socketId", "s3").put("data", "x")).getString("errMsg"))
    }
}
