package com.syvonix.lib.applet.rest.model

/**
 * @Description:小程序版本灰度
 * */
data class GrayAppletVersionResp(
    val appId: String,
    val version: Int
)
