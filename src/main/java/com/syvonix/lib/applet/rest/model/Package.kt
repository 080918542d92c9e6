/*
 * Applet package file entry parsed by Gson; every field may be null, and only fileUrl is mutable,
 * so it can be replaced after parsing.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class Package(
    @SerializedName("fileMd5")
    val fileMd5: String?,
    @SerializedName("fileUrl")
    var fileUrl: String?,
    @SerializedName("filename")
    val filename: String?,
    @SerializedName("independent")
    val independent: Boolean?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("pages")
    val pages: List<String>?,
    @SerializedName("root")
    val root: String?
)
