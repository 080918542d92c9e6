/*
 * Holds one nullable key and value pair, as used in AppletInfo.highLights.
 */
package com.syvonix.lib.applet.sdk.model

data class HighLight(
    val key: String?,
    val value: String?
)
