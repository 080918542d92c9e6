/*
 * One file entry that Gson reads from JSON, holding its name, url, fileMd5, basicPackVer and a
 * list of Package values.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

/**
 * All five properties are nullable.
 */
data class SourceFile(
        @SerializedName("name") val name: String?,
        @SerializedName("url") val url: String?,
        @SerializedName("fileMd5") val fileMd5: String?,
        @SerializedName("basicPackVer") val basicPackVer: String?,
        @SerializedName("packages") val packages: List<Package>?
)
