/*
 * Keeps the per-domain certificate list, finds the entry for a host, and turns its hex text into a
 * byte stream.
 */
package app.domain

import app.util.hexToBytes
import com.syvonix.lib.applet.db.entity.DomainCrt
import java.io.ByteArrayInputStream
import java.io.InputStream

class DomainCertStore {

    /**
     * Until this is assigned, findCrt returns null for every host.
     */
    var domainCrts: List<DomainCrt>? = null

    fun findCrt(url: String?): DomainCrt? {
        if (url.isNullOrBlank()) {
            return null
        }
        // Strip scheme, path and port from the configured domain before comparing
        return domainCrts?.firstOrNull { domainCrt ->
            domainCrt.domain.removePrefix("http://")
                .removePrefix("https://")
                .substringBefore("/")
                .substringBefore(":")
                .substringBefore("：") == url
        }
    }

    fun openCrtStream(domainCrt: DomainCrt): InputStream? {
        // Spaces and newlines are removed before the blank check, so whitespace-only text yields
        // null.
        val crtStr = domainCrt.crt
            .replace(" ".toRegex(), "")
            .replace("\n".toRegex(), "")
        if (crtStr.isNullOrBlank()) {
            return null
        }
        // Malformed hex that makes the conversion throw also yields null rather than an exception.
        return try {
            ByteArrayInputStream(crtStr.hexToBytes())
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

}
