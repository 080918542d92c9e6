/*
 * Gson model for a list of domains, which is null when the JSON lacks the key.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class Domain(@SerializedName("domains") val domains: List<String>?)
