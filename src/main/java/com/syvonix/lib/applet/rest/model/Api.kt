/*
 * Holds an API name and its URL read from JSON; either may be null.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class Api(
        @SerializedName("apiName")
        val apiName: String?,
        @SerializedName("url")
        val url: String?
)
