/*
 * Wraps a server reply: an error code, its message, an optional payload and an optional hash.
 */
package com.syvonix.lib.applet.rest.model

data class ApiResponse<T>(
    val errcode: String,
    val error: String,
    val data: T?,
    val hashcode:String? = null
) {
    val errMsg: String
        get() = "errcode : $errcode error : $error"

    fun isOk(): Boolean {
        // An "OK" code with null data still counts as failure.
        return (errcode == "OK") && data != null
    }
}
