/*
 * Reporting settings that Gson reads from JSON, with each property bound to the key given in its
 * SerializedName.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * Every property is nullable with a null default, so keys missing from the JSON stay null.
 */
data class ReportConfig(
        @SerializedName("reportable") val reportable: Boolean? = null,
        @SerializedName("reportCountThreshold") val reportCountThreshold: Int? = null,
        @SerializedName("reportInterval") val reportInterval: Int? = null,
        @SerializedName("reportMsgSizeThreshold") val reportMsgSizeThreshold: Int? = null,
        @SerializedName("reportMsgTypes") val reportMsgTypes: List<String>? = null
)
