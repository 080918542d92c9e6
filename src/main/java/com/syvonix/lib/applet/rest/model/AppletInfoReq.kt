/*
 * Request body for fetching applet information. It carries the server, code id, config and
 * extension lists and a type, and signs them on top of the BaseReq timestamp and uuid.
 */
package com.syvonix.lib.applet.rest.model

import app.util.computeSign
import com.syvonix.lib.applet.modules.common.gSon

data class AppletInfoReq(
    val apiServer: String,
    val codeId: String,
    val confList: List<AppletInfoReqConf>,
    val extList: List<AppletInfoReqExt>,
    val type: String
) : BaseReq() {

    /**
     * Both lists go through gSon to JSON before signing, and every piece is passed in alphabetical
     * order of its name, so call this only once all fields are final.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        sign =
            computeSign(
                sdkSecret = sdkSecret,
                encryptionType,
                "apiServer=$apiServer",
                "codeId=$codeId",
                "confList=${gSon.toJson(confList)}",
                "extList=${gSon.toJson(extList)}",
                "timestamp=$timestamp",
                "type=$type",
                "uuid=$uuid"
            )
    }
}
