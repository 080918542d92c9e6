/*
 * Holds one applet entry from a SearchAppletResponse list, and every field, including the
 * HighLight list, is nullable.
 */
package com.syvonix.lib.applet.sdk.model

data class AppletInfo(
    val appId: String?,
    val appName: String?,
    val desc: String?,
    val highLights: List<HighLight>?,
    val logo: String?,
    val organName: String?,
    val pageUrl: String?,
    val showText: String?
)
