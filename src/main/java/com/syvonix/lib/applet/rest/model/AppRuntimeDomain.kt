/*
 * Groups an app's runtime domain settings read from JSON: service, business, whitelist and
 * blacklist, each null when absent.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class AppRuntimeDomain(
        @SerializedName("service")
        val service: ServiceDomain?,
        @SerializedName("business")
        val business: Domain?,
        @SerializedName("whitelist")
        val whitelist: Domain?,
        @SerializedName("blacklist")
        val blacklist: Domain?
)
