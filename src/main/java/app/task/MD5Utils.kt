package app.task

import app.util.bytesToHexString
import java.security.MessageDigest

object MD5Utils {
    /**
     * MD5 of the UTF-8 bytes of [text], as 32 lowercase hex digits.
     */
    @JvmStatic
    fun getMD5String(text: String): String {
        val digest = MessageDigest.getInstance("MD5")
        // An empty string only when the hex conversion gives null.
        return digest.digest(text.toByteArray(Charsets.UTF_8)).bytesToHexString() ?: ""
    }
}
