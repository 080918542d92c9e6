/*
 * Lists of domains for download, request, socket and upload, which Gson fills from the matching
 * JSON keys.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * No property has a default, so any list may be null.
 */
data class ServiceDomain(
    @SerializedName("download") val download: List<String>?,
    @SerializedName("request") val request: List<String>?,
    @SerializedName("socket") val socket: List<String>?,
    @SerializedName("upload") val upload: List<String>?
)
