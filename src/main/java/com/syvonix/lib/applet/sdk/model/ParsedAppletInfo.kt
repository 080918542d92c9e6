/*
 * Carries the appId that parseAppletInfoFromWXQrCode parses, and that appId may be null.
 */
package com.syvonix.lib.applet.sdk.model

data class ParsedAppletInfo(
    val appId: String?
)
