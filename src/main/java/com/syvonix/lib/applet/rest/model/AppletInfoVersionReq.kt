package com.syvonix.lib.applet.rest.model

import com.base.app.api.client.common.sign.computeSign

data class AppletInfoVersionReq(
    val appId: String,
    val version: Int,
    val userId: String
) : BaseReq() {

    /**
     * Keys go in alphabetical order, including the inherited timestamp and uuid. A field left out
     * of this list is not covered by the sign.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign =
            computeSign(
                sdkSecret, encryptionType, "appId=$appId", "timestamp=$timestamp", "userId=$userId", "uuid=$uuid", "version=$version"
            )
    }
}
