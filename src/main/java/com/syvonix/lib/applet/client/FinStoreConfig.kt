/*
 * Normalizes one applet store's server and credential settings at construction and derives
 * storeName as the MD5 of the trimmed API server.
 */
package com.syvonix.lib.applet.client

import app.task.MD5Utils

public data class FinStoreConfig constructor (
    var sdkKey: String,
    var sdkSecret: String,
    var apiServer: String,
    var apmServer: String,
    var apiPrefix: String,
    val fingerprint: String,
    var cryptType: String,

    var encryptServerData: Boolean = false
) {
    val storeName: String

    init {
        apiServer = apiServer.removeSuffix("/")
        // Runs after the trim above, so an empty apmServer inherits the already trimmed apiServer.
        apmServer = if (apmServer.isEmpty()) apiServer else apmServer.removeSuffix("/")
        // Strips at most one slash from each end and then wraps the result in single slashes, so
        // "api/v1" and "/api/v1/" both become "/api/v1/".
        apiPrefix = "/${apiPrefix.removePrefix("/").removeSuffix("/")}/"
        sdkSecret = sdkSecret.replace(" ", "")

        // Only "MD5" and "SM" are supported; anything else falls back to "MD5"
        if (cryptType != "MD5" && cryptType != "SM") {
            cryptType = "MD5"
        }

        storeName = MD5Utils.getMD5String(apiServer)
    }

    companion object {
        const val LOCAL_ASSETS_FIN_STORE_NAME = "localAssetsApplets"
        val LOCAL_ASSETS_FIN_STORE_NAME_MD5 = MD5Utils.getMD5String(LOCAL_ASSETS_FIN_STORE_NAME)
    }
}
