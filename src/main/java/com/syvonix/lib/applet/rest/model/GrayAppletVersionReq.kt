/*
 * Grey-release request for an applet version; two methods fill the inherited sign from chosen
 * fields.
 */
package com.syvonix.lib.applet.rest.model

import app.util.computeSign
import com.syvonix.lib.applet.modules.common.gSon

/**
 * @Description:小程序版本灰度
 * */
data class GrayAppletVersionReq(
    val appId: String,
    val confList: List<GrayAppletVersionConfig>,
    val exp: Exp
) : BaseReq() {

    /**
     * Signs only appId, timestamp and uuid; confList changes leave this signature unchanged.
     */
    override fun generateSign(sdkSecret: String, encryptionType: String) {
        this.sign = computeSign(
            sdkSecret = sdkSecret,
            encryptionType,
            "appId=${this.appId}",
            "timestamp=${this.timestamp}",
            "uuid=${this.uuid}"
        )
    }

    /**
     * Adds confList as JSON, sorted by key first so element order cannot change the signature.
     */
    fun generateSignV2(sdkSecret: String, encryptionType: String) {
        this.sign = computeSign(
            sdkSecret = sdkSecret,
            encryptionType,
            "appId=${this.appId}",
            "confList=${gSon.toJson(this.confList.sortedBy { it.key })}",
            "timestamp=${this.timestamp}",
            "uuid=${this.uuid}"
        )
    }
}
