/*
 * Request for one applet version of a user, signed over appId, timestamp, userId, uuid and
 * version.
 */
package com.syvonix.lib.applet.rest.model

import app.util.computeSign

data class AppletInfoVersionReq(
    val appId: String,
    val version: Int,
    val userId: String
) : BaseReq() {

    /**
     * Pieces are listed in alphabetical name order, as in the other requests.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign =
            computeSign(
                sdkSecret = sdkSecret, encryptionType, "appId=$appId", "timestamp=$timestamp", "userId=$userId", "uuid=$uuid", "version=$version"
            )
    }
}
