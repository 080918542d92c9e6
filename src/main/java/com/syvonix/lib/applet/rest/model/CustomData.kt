/*
 * Gson model of an applet's custom data; every field is nullable, so any key missing from the JSON
 * reads as null.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class CustomData(
    @SerializedName("detailDescription") val detailDescription: String?,
    @SerializedName("sourceFile") val sourceFile: List<SourceFile>?,
    @SerializedName("versionDescription") val versionDescription: String?,
    @SerializedName("appRuntimeDomain") val appRuntimeDomain: AppRuntimeDomain?,
    @SerializedName("menuInfo") val menuInfo: MenuInfo?,
    @SerializedName("apiInfo") val apiInfo: List<Api>?,
    @SerializedName("extConfig") val extConfig: JsonObject?
)
