/*
 * Request of an app id and ext list; generateSign fills the inherited sign from these fields.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import app.util.computeSign

data class GetAppletVersionListReq(
    val appId: String,
    val extList: List<AppletInfoReqExt>
) : BaseReq() {

    override fun generateSign(sdkSecret: String, encryptionType: String) {
        // extList enters the signed text as its Gson JSON in list order, so reordering items
        // changes that text.
        sign = computeSign(
            sdkSecret = sdkSecret, encryptionType,
            "appId=$appId",
            "extList=${gSon.toJson(extList)}",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
