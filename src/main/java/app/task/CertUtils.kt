package app.task

object CertUtils {
    /**
     * The password of an encrypted archive, derived from [seed] ("miniprogram" plus the applet id
     * or the framework version).
     */
    @JvmStatic
    fun getPassword(seed: String): String {
        // Lowercase hex MD5 of the seed, so one seed always gives one password.
        return MD5Utils.getMD5String(seed)
    }
}
