/*
 * Request for an organization's domain certificates, whose signature covers only organId,
 * timestamp and uuid.
 */
package com.syvonix.lib.applet.rest.model

import app.util.computeSign

data class DomainCrtReq(
    val organId: String,
    val validateDomainCrt: Map<String, ValidateDomainCrtValue>? = null
) : BaseReq() {
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // validateDomainCrt is left out of the signed fields.
        sign = computeSign(
            sdkSecret = sdkSecret,
            encryptionType,
            "organId=$organId",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
