/*
 * Holds the apiServer and the text that searchApplet searches for; both are mutable and non-null.
 */
package com.syvonix.lib.applet.sdk.model

data class SearchAppletRequest(
    var apiServer: String,
    var text: String
)
