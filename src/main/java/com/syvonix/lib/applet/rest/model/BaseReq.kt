/*
 * Base for signed requests: each instance gets a seconds timestamp and a random uuid, and sign
 * stays empty until generateSign runs.
 */
package com.syvonix.lib.applet.rest.model

import app.util.computeSign
import java.util.UUID

open class BaseReq(
    var timestamp: Long = System.currentTimeMillis() / 1000,
    var uuid: String = UUID.randomUUID().toString(),
    var sign: String = ""
) {

    /**
     * Sign keeps its old value if timestamp or uuid change later, so call this again after any
     * change.
     */
    open fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = computeSign(sdkSecret = sdkSecret, encryptionType, "timestamp=$timestamp", "uuid=$uuid")
    }
}
