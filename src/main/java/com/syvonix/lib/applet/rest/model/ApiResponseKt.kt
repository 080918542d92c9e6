/*
 * Shares one Gson instance and the server error codes, and turns raw JSON error bodies into an
 * ApiResponse, giving null when parsing fails.
 */
@file:JvmName("ApiResponseKt")

package com.syvonix.lib.applet.rest.model

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

/**
 * Default-configured Gson used by the parse helpers below, exposed to Java as a plain static
 * field.
 */
@JvmField
val gSon: Gson  = GsonBuilder().create()

const val ERROR_CODE_FS_ORGAN_STATUS_INVALID = "FS_ORGAN_STATUS_INVALID"

const val ERROR_CODE_FS_APP_NOT_ASS_BIND = "FS_APP_NOT_ASS_BIND"

const val ERROR_CODE_FS_APP_ID_NOT_FOUND = "FS_APP_ID_NOT_FOUND"

const val ERROR_CODE_FS_APP_PAY_EXPIRE = "FS_APP_PAY_EXPIRE"

const val ERROR_CODE_FS_BIND_PAY_EXPIRE = "FS_BIND_PAY_EXPIRE"

const val ERROR_CODE_FS_ADMIN_AUTH_ERR = "FS_ADMIN_AUTH_ERR"

const val ERROR_CODE_FS_QR_CODE_EXPIRED = "FS_QR_CODE_EXPIRED"

const val ERROR_CODE_FS_NOT_TRIAL_INFO = "FS_NOT_TRIAL_INFO"

const val ERROR_CODE_FS_USERID_NO_MATCH = "FC_DEV_USERID_NO_MATCH"

const val ERROR_CODE_FS_BIND_NOT_FOUND = "FS_BIND_NOT_FOUND"

const val ERROR_CODE_BASIC_NOT_EXIST = "BASIC_NOT_EXIST"

const val ERROR_CODE_FC_TRIAL_USERID_NO_MATCH = "FC_TRIAL_USERID_NO_MATCH"

const val ERROR_CODE_FS_SERVICE_UNAVAILABLE = "FS_SERVICE_UNAVAILABLE"

const val ERROR_CODE_FS_COOPERATION_TERMINATED = "FS_COOPERATION_TERMINATED"

const val ERROR_CODE_MOP_SDK_FINGERPRINT_CHECK_FAIL = "MOP_SDK_FINGERPRINT_CHECK_FAIL"

/**
 * Parses a JSON error body into an [ApiResponse]; returns null if it cannot be parsed.
 */
fun getResponseError(msg: String?): ApiResponse<Any>? {
    var response: ApiResponse<Any>? = null
    try {
        // The anonymous TypeToken subclass keeps the generic argument, so Gson builds an
        // ApiResponse, with data filled by Gson's default map, list and number types.
        val type = object : TypeToken<ApiResponse<Any>>() {}.type
        // A null or empty msg makes Gson return null, while malformed JSON throws and is caught
        // below.
        response = gSon.fromJson(msg, type)
    } catch (e: Exception) {
        // Failures are only logged, so callers get null for both unparsable and absent bodies.
        e.printStackTrace()
    }
    return response
}

/**
 * A distinct JVM name avoids a clash with the top-level function, which has the same static Java
 * signature.
 */
@JvmName("getResponseErrorOf")
fun String?.getResponseError(): ApiResponse<Any>? = getResponseError(this)
