/*
 * Carries encrypted config text, bound by Gson to JSON key configCiphertext.
 */
package com.syvonix.lib.applet.rest.model

import com.google.gson.annotations.SerializedName

data class LicenseConfigCipherText(
    @SerializedName("configCiphertext")
    val configCipherText: String = ""
)
