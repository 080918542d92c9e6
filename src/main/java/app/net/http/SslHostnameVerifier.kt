/*
 * Decides whether a TLS session may proceed for a host by comparing the server's certificate chain
 * with a certificate stored locally for that host. With no peer chain, or for a host outside the
 * allowed list that has no stored certificate, it falls back to OkHttp's standard hostname check.
 * For an allowed host, a missing store or certificate fails outright. A stored certificate must
 * load, be unexpired and name the host, and then equal some chain entry by subject, public key
 * text and SHA-256 digest. Failures and expiry are reported to the optional callback.
 */
package app.net.http

import android.text.TextUtils
import app.applet.load.FinAppState
import app.util.bytesToHexString
import com.syvonix.lib.applet.client.FinAppTrace
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession
import javax.security.cert.X509Certificate
import okhttp3.internal.tls.OkHostnameVerifier

class SslHostnameVerifier(
    private val listener: SslVerifyCallback? = null
) : HostnameVerifier {

    override fun verify(host: String, session: SSLSession?): Boolean {
        var peerPrincipals: Array<X509Certificate?>? = null
        try {
            // An unverified session throws here; the exception is logged and the chain stays null,
            // which leads to the default check.
            peerPrincipals = session?.peerCertificateChain
        } catch (e: SSLPeerUnverifiedException) {
            e.printStackTrace()
        }
        if (peerPrincipals == null || peerPrincipals.isEmpty()) {
            return verifyDefault(host, session)
        }

        val statusManager = FinAppState.domainCertStore
        val domainCrt = statusManager?.findCrt(host)

        // The allowed list decides what happens without a local certificate: allowed hosts must be
        // pinned and fail, other hosts get the default check.
        val isDomainAllowed = FinAppState.isDomainAllowed(host)
        if (isDomainAllowed) {
            if (statusManager == null) {
                // 不匹配
                listener?.onVerifyFailed()
                return false
            }

            if (domainCrt == null) {
                // 不匹配
                listener?.onVerifyFailed()
                return false
            }
        } else {
            if (statusManager == null) {
                return verifyDefault(host, session)
            }

            if (domainCrt == null) {
                return verifyDefault(host, session)
            }
        }

        val inputStream = FinAppState.domainCertStore?.openCrtStream(domainCrt)
        // A missing stream, a parse error or a non-X.509 certificate all end in null, which counts
        // as a mismatch below.
        val x509Certificate = try {
            inputStream?.let { openInputStream ->
                val cer = CertificateFactory.getInstance("X.509")
                cer?.let { factory ->
                    (factory.generateCertificate(openInputStream) as java.security.cert.X509Certificate)
                        .also {
                            val keyStore: KeyStore = KeyStore.getInstance(KeyStore.getDefaultType())
                            keyStore.load(null, null)
                            keyStore.setCertificateEntry(it.subjectX500Principal.name, it)
                            openInputStream.close()
                        }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        return if (x509Certificate == null) {
            // 不匹配
            listener?.onVerifyFailed()
            false
        } else {
            // match stays null only when the stored certificate is unexpired and names the host;
            // only then does the chain comparison run.
            var match: Boolean? = null
            val date = domainCrt?.expired
            if (date == true) {
                listener?.onCertificateExpired()
                // 证书过期：域名在列表内则校验失败，否则按默认规则校验
                match = if (isDomainAllowed) false else verifyDefault(host, session)
            } else {
                val matched = OkHostnameVerifier.verify(host, x509Certificate)
                if (!matched) {
                    listener?.onVerifyFailed()
                    match = false
                }
            }
            match ?: kotlin.run {
                var matched = false
                // One matching chain entry is enough, so the stored certificate is found wherever
                // it sits in the chain.
                for (peerPrincipal in peerPrincipals) {
                    if (peerPrincipal != null) {
                        val localPrincipalString = x509Certificate.subjectDN?.toString()

                        val localPublicKeyString = x509Certificate.publicKey?.toString()

                        val localSha256 = try {
                            MessageDigest.getInstance("SHA-256").run {
                                digest(x509Certificate.encoded).bytesToHexString()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }
                        FinAppTrace.d(
                            "FinSSLSocketUtil", "localPrincipalString : $localPrincipalString"
                        )
                        FinAppTrace.d(
                            "FinSSLSocketUtil", "localPublicKeyString : $localPublicKeyString"
                        )
                        FinAppTrace.d(
                            "FinSSLSocketUtil", "localSha256 : $localSha256"
                        )

                        val serverPrincipalString = peerPrincipal.subjectDN?.toString()

                        val serverPublicKeyString = peerPrincipal.publicKey?.toString()

                        val serverSha256 = try {
                            MessageDigest.getInstance("SHA-256").run {
                                digest(peerPrincipal.encoded).bytesToHexString()
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            null
                        }

                        FinAppTrace.d(
                            "FinSSLSocketUtil", "serverPrincipalString : $serverPrincipalString"
                        )
                        FinAppTrace.d(
                            "FinSSLSocketUtil", "serverPublicKeyString : $serverPublicKeyString"
                        )
                        FinAppTrace.d(
                            "FinSSLSocketUtil", "serverSha256 : $serverSha256"
                        )

                        // All three must be equal; the SHA-256 of the encoded form ties the match
                        // to the exact certificate bytes, beyond subject and key.
                        matched = TextUtils.equals(
                            localPrincipalString, serverPrincipalString
                        ) && TextUtils.equals(
                            localPublicKeyString, serverPublicKeyString
                        ) && TextUtils.equals(
                            localSha256, serverSha256
                        )
                        if (matched) {
                            break
                        }
                    }
                }
                // 不匹配
                if (!matched) {
                    listener?.onVerifyFailed()
                }
                matched
            }
        }
    }

    /**
     * A null session fails here instead of being passed on to OkHttp.
     */
    private fun verifyDefault(host: String, session: SSLSession?): Boolean {
        return session != null && OkHostnameVerifier.verify(host, session)
    }

    /**
     * onCertificateExpired fires before the expiry decision, so a host not on the list can report
     * expiry and still pass the default check.
     */
    interface SslVerifyCallback {
        fun onVerifyFailed()
        fun onCertificateExpired()
    }

}
