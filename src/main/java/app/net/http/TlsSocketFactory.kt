/*
 * Wraps the default TLS socket factory and passes every call through to it. The one change is that
 * each socket it returns goes through enableTlsProtocols. On devices older than Lollipop, that
 * step limits SSL sockets to TLSv1.2 only. On newer devices, sockets come back unchanged.
 */
package app.net.http

import android.os.Build
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class TlsSocketFactory : SSLSocketFactory() {

    private val tlsVersions = arrayOf("TLSv1.2")
    /**
     * Delegate built once per instance in init; every override forwards to it.
     */
    private val sslSocketFactory: SSLSocketFactory

    init {
        // Passing null key managers, trust managers and random source makes the context use the
        // platform defaults for each.
        val sc = SSLContext.getInstance("TLS")
        sc.init(null, null, null)
        sslSocketFactory = sc.socketFactory
    }

    /**
     * Cipher suites are passed through untouched; only the enabled protocols are ever altered.
     */
    override fun getDefaultCipherSuites(): Array<String> {
        return sslSocketFactory.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return sslSocketFactory.supportedCipherSuites
    }

    /**
     * Layered variant that wraps the already-connected socket s; the TLS protocol restriction
     * still applies to the result.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        val socket = sslSocketFactory.createSocket(s, host, port, autoClose)
        return enableTlsProtocols(socket)
    }

    override fun createSocket(host: String, port: Int): Socket {
        val socket = sslSocketFactory.createSocket(host, port)
        return enableTlsProtocols(socket)
    }

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        val socket = sslSocketFactory.createSocket(host, port, localHost, localPort)
        return enableTlsProtocols(socket)
    }

    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket = sslSocketFactory.createSocket(host, port)
        return enableTlsProtocols(socket)
    }

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = sslSocketFactory.createSocket(address, port, localAddress, localPort)
        return enableTlsProtocols(socket)
    }

    // Before Lollipop, TLSv1.2 has to be enabled explicitly on SSL sockets
    fun enableTlsProtocols(socket: Socket): Socket {
        // The type check is needed because the parameter is a plain Socket. Setting the array
        // replaces, rather than adds to, the enabled list, so older protocol versions are turned
        // off on these devices.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && socket is SSLSocket) {
            socket.enabledProtocols = tlsVersions
        }
        return socket
    }
}
