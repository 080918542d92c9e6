package app.task

import android.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    /**
     * Decrypts the server's base64 DES (ECB, PKCS5 padding) text; the first 8 bytes of [key] are
     * the DES key.
     */
    @JvmStatic
    fun desEncrypt(text: String, key: String): String {
        val cipher = Cipher.getInstance("DES/ECB/PKCS5Padding")
        // Key bytes past the eighth are ignored. A key shorter than 8 bytes is padded with zero
        // bytes by copyOf.
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(Charsets.UTF_8).copyOf(8), "DES"))
        return String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), Charsets.UTF_8)
    }
}
