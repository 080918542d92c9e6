/*
 * Private report request pairing one record with device data.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import java.util.UUID

data class PrivateReportReq(val data: PrivateReportRecord, val exp: PrivateReportExp) : BaseReq() {

    /**
     * Sets timestamp in seconds and a new random uuid, then re-signs.
     */
    fun resetData(sdkSecret: String, encryptionType: String) {
        this.timestamp = System.currentTimeMillis() / 1000
        this.uuid = UUID.randomUUID().toString()
        this.generateSign(sdkSecret, encryptionType)
    }
}
