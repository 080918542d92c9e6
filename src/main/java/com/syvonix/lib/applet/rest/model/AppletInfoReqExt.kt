/*
 * A key with an untyped value, sent in AppletInfoReq's extList.
 */
package com.syvonix.lib.applet.rest.model

data class AppletInfoReqExt(
    val key: String,
    val value: Any
)
