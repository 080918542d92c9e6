/*
 * Runs in a daemon thread started on construction: it reads the upgrade request line by line,
 * answers it, then loops over client frames, echoing each one. Every header and frame it sees goes
 * into received in arrival order, for tests to poll. The server socket is closed when run ends.
 */
package app.websocket

import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue

/** A one-connection WebSocket echo peer on loopback; it stops after the close frame, or after 10 s idle. */
class WsPeer : Thread() {
    /**
     * Port 0 picks a free port; the socket is bound to loopback with a backlog of 1, and tests
     * read localPort to build their URL.
     */
    val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).apply { soTimeout = 10000 }
    val received = LinkedBlockingQueue<String>()

    init {
        // The server is already bound by the field initializer, so a client can connect as soon as
        // the constructor returns; as a daemon, the thread does not keep the JVM alive.
        isDaemon = true
        start()
    }

    override fun run() = server.use { s ->
        s.accept().use { socket ->
            socket.soTimeout = 10000
            val input = DataInputStream(socket.getInputStream())
            val out = socket.getOutputStream()
            var key = ""
            while (true) {
                val line = readLine(input)
                // An empty line ends the request headers.
                if (line.isEmpty()) break
                if (line.startsWith("Sec-WebSocket-Key:", true)) key = line.substringAfter(':').trim()
                if (line.startsWith("Sec-WebSocket-Protocol:", true)) received.add(line)
            }
            // The accept value is the Base64 SHA-1 of the client key joined with the fixed GUID
            // that the WebSocket handshake defines; a client rejects the upgrade if the value does
            // not match.
            val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
            out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
            while (true) {
                // Only the low 4 bits of the first byte are kept as the opcode, so the FIN flag is
                // ignored.
                val opcode = input.readUnsignedByte() and 0x0f
                var len = input.readUnsignedByte() and 0x7f
                // The mask bit is dropped from the length byte, and 126 means a 16-bit length
                // follows.
                if (len == 126) len = input.readUnsignedShort()
                // Client frames are always masked, so four mask bytes are read every time and
                // XORed cyclically over the payload.
                val mask = ByteArray(4).also { input.readFully(it) }
                val payload = ByteArray(len).also { input.readFully(it) }
                for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
                // Other opcodes, such as ping, are consumed but are neither queued nor echoed.
                when (opcode) {
                    1 -> received.add("text:" + String(payload))
                    2 -> received.add("binary:" + Base64.getEncoder().encodeToString(payload))
                    8 -> received.add("close")
                    else -> continue
                }
                // The echo keeps the opcode, so a close frame is answered with a close frame and
                // the loop ends.
                frame(out, opcode, payload)
                if (opcode == 8) break
            }
        }
    }

    private fun readLine(input: DataInputStream): String {
        val sb = StringBuilder()
        while (true) {
            val c = input.readUnsignedByte()
            // A line ends at LF, and a trailing CR is stripped; each byte becomes one char, which
            // suits ASCII headers.
            if (c == '\n'.code) return sb.toString().trimEnd('\r')
            sb.append(c.toChar())
        }
    }

    private fun frame(out: OutputStream, opcode: Int, payload: ByteArray) {
        // The frame is sent with FIN set, unmasked as server frames are; its length goes out as
        // one byte, so payloads must stay under 126 bytes, as the tests' short messages do.
        out.write(0x80 or opcode)
        out.write(payload.size)
        out.write(payload)
        out.flush()
    }
}
