/*
 * Wraps an encrypted payload string and decrypts it into typed data plus its uuid.
 */
package com.syvonix.lib.applet.rest.model

import app.task.MD5Utils
import app.task.CryptoUtils
import com.google.gson.JsonObject

data class EncryptInfo<T>(val encryptInfo: String) {
    fun decryptInfo(secretKey: String, clazz: Class<*>): DecryptInfo<T> {
        // The key given to desEncrypt is the MD5 string of secretKey, not secretKey itself.
        val decryptRespInfo = CryptoUtils.desEncrypt(encryptInfo, MD5Utils.getMD5String(secretKey))
        val decryptJson = gSon.fromJson(decryptRespInfo, JsonObject::class.java)
        // clazz, not T, decides what Gson builds from the data field.
        val data = gSon.fromJson(decryptJson["data"], clazz) as T
        val uuid = decryptJson.getAsJsonPrimitive("uuid").asString
        return DecryptInfo(data, uuid)
    }
}
