/*
 * Wraps the single info string passed to the startApplet overload that takes this request.
 */
package com.syvonix.lib.applet.sdk.model

data class StartAppletDecryptRequest(
    val info: String
)
