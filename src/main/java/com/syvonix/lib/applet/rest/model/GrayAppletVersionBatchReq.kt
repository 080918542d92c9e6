package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon
import app.util.computeSign

data class GrayAppletVersionBatchReq(
    val reqList: List<GrayAppletVersionBatchReqListItem>,
    val exp: Exp
) : BaseReq() {

    /**
     * The exp field is left out of the signature. The signed items are sorted copies, so reqList
     * itself keeps its order. Sorting is stable, so duplicate appIds or keys keep their relative
     * order.
     */
    fun generateSignV2(sdkSecret: String, encryptionType: String) {
        // Items and their configs are sorted so the signed JSON does not depend on list order.
        sign = computeSign(
            sdkSecret = sdkSecret, encryptionType,
            "reqList=${gSon.toJson(reqList.map { item ->
                GrayAppletVersionBatchReqListItem(
                    appId = item.appId,
                    confList = item.confList.sortedBy { it.key }
                )
            }.sortedBy { it.appId })}",
            "timestamp=$timestamp",
            "uuid=$uuid"
        )
    }
}
