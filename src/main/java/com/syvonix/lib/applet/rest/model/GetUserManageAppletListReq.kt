package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import core.base.api.app.client.common.sign.SignUtils

data class GetUserManageAppletListReq(
    val appId: String,
    val extList: List<AppletInfoReqExt>
) : BaseReq() {

    /**
     * Signs appId, the JSON of extList, timestamp and uuid, in that fixed order. Reordering
     * extList changes the signed JSON.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign = SignUtils.computeSign(
            sdkSecret, encryptionType,
            "appId=$appId",
            "extList=${gSon.toJson(extList)}",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
