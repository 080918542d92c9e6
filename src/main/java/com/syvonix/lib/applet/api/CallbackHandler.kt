/*
 * Builds the replies sent back to API callers, each a JSON object with one errMsg key shaped as
 * "apiName:ok", "apiName:fail" or "apiName:fail reason". Some helpers return that object or its
 * text for the caller to send. Others deliver a failure straight to an ICallback through the fail
 * extension, which the unimplemented, domain, disabled and permission helpers all route through.
 */
package com.syvonix.lib.applet.api

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.VIBRATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import app.domain.CheckResult
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONException
import org.json.JSONObject

/**
 * For example, apiFailString("getLocation", "timeout") yields {"errMsg":"getLocation:fail
 * timeout"}.
 */
internal fun apiFailString(apiName: String, failMsg: String): String {
    return JSONObject().put("errMsg", "$apiName:fail $failMsg").toString()
}

internal fun apiFail(apiName: String, failMsg: String): JSONObject {
    return JSONObject().put("errMsg", "$apiName:fail $failMsg")
}

internal fun apiOkString(apiName: String): String {
    return JSONObject().put("errMsg", "$apiName:ok").toString()
}

internal fun apiOk(apiName: String): JSONObject {
    return JSONObject().put("errMsg", "$apiName:ok")
}

internal fun apiFailString(apiName: String): String {
    return JSONObject().put("errMsg", "$apiName:fail").toString()
}

internal fun apiFail(apiName: String): JSONObject {
    return JSONObject().put("errMsg", "$apiName:fail")
}

@Throws(JSONException::class)
internal fun apiMsg(failMsg: String): JSONObject {
    return JSONObject().put("errMsg", failMsg)
}

internal fun apiUnimplemented(callback: ICallback, apiName: String) {
    callback.fail("$apiName:fail 该api未实现")
}

/**
 * Only the blacklist and not-in-domain-list results call back; any other result sends nothing, so
 * the caller must still answer the callback itself.
 */
internal fun illegalDomain(callback: ICallback, apiName: String, checkResult: CheckResult) {
    if (checkResult.isIllegalInBlacklist()) {
        callback.fail("$apiName:fail url in blacklist")
    } else if (checkResult == CheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST) {
        callback.fail("$apiName:fail url not in domain list")
    }
}

/**
 * A JSONException from put is only printed, so onFail still runs, then with an empty object.
 */
internal fun ICallback.fail(errMsg: String) {
    val errMsgJson = JSONObject()
    try {
        errMsgJson.put("errMsg", errMsg)
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    onFail(errMsgJson)
}

internal fun ICallback.disabled(apiName: String) {
    fail("$apiName:fail disabled")
}

@JvmOverloads
internal fun unauthorized(callback: ICallback, apiName: String, permissions: Array<String>? = null) {
    val permissionNames = StringBuilder()
    // Only these five permissions get display names, each followed by a 、 separator; any other
    // permission is skipped.
    permissions?.forEach {
        when (it) {
            CAMERA -> {
                permissionNames.append("相机").append("、")
            }
            RECORD_AUDIO -> {
                permissionNames.append("录制音频").append("、")
            }
            WRITE_EXTERNAL_STORAGE -> {
                permissionNames.append("读写外部存储").append("、")
            }
            READ_EXTERNAL_STORAGE -> {
                permissionNames.append("读取外部存储").append("、")
            }
            VIBRATE -> {
                permissionNames.append("震动").append("、")
            }
        }
    }
    // Drops the trailing separator; for example, [CAMERA, VIBRATE] builds 相机、震动、 and becomes
    // 相机、震动.
    if (permissionNames.isNotEmpty() && permissionNames.last() == '、') {
        permissionNames.deleteCharAt(permissionNames.lastIndex)
    }
    // When no listed permission matched, the message names no permissions.
    val message: String = if (permissionNames.isNotEmpty()) {
        "$apiName:fail unauthorized 用户未授予${permissionNames}权限"
    } else {
        "$apiName:fail unauthorized"
    }
    callback.fail(message)
}

internal fun disableAuthorized(callback: ICallback, apiName: String) {
    callback.fail("$apiName:fail unauthorized disableauthorized SDK被禁止了主动发起运行时权限申请")
}
