/*
 * Framework version and download data, defaulting to empty strings and sequence -1.
 */
package com.syvonix.lib.applet.rest.model

data class FrameworkInfo(
        val sdkVer: String = "",
        val sdkPlat: String = "",
        val version: String = "",
        val downUrl: String = "",
        val downMd5: String = "",
        val sequence: Int = -1
)
