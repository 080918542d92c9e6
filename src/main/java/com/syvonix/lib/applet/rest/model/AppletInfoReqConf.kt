/*
 * A key with an untyped value, sent in AppletInfoReq's confList.
 */
package com.syvonix.lib.applet.rest.model

data class AppletInfoReqConf(
    val key: String,
    val value: Any
)
