/*
 * Implements the applet storage APIs over LocalStorage and the t_key_value table of
 * KeyValueDbHelper. Every key is stored with the "storage:" prefix, and every value as a JSON
 * string holding data and dataType. Each private method returns a (success, JSON) pair. The
 * callback variants route the pair through answer to onSuccess or onFail. The Sync variants return
 * the JSON text whether or not the call succeeded. Size checks count the bytes of the unprefixed
 * key plus the value, against a 10 MB cap.
 */
package app.api.storage

import android.content.Context
import app.api.check.ApiHandlerBase
import app.api.check.ApiTag
import app.storage.KeyValueDbHelper
import app.storage.LocalStorage
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * 小程序数据缓存：每个小程序自己的键值存储（KeyValueDbHelper 的库按 appId 分开），
 * 键带前缀，与页面渲染缓存的键分开。
 */
class StorageModuleHandler(
    val context: Context,
    private val apiHandler: ApiHandlerBase,
    apiListener: ApiTag
) {

    fun setStorage(event: String, param: JSONObject, callback: ICallback) {
        answer(setStorage(event, param), callback)
    }

    fun getStorage(event: String, param: JSONObject, callback: ICallback) {
        answer(getStorage(event, param), callback)
    }

    fun removeStorage(event: String, param: JSONObject, callback: ICallback) {
        answer(removeStorage(event, param), callback)
    }

    fun getStorageInfo(event: String, callback: ICallback) {
        answer(getStorageInfo(event), callback)
    }

    fun clearStorage(event: String, callback: ICallback) {
        answer(clearStorage(event), callback)
    }

    /**
     * A Sync call returns a failure JSON as a plain string too, so the JS side must read the
     * result itself to tell success from failure.
     */
    fun setStorageSync(event: String, param: JSONObject): String = setStorage(event, param).second.toString()

    fun getStorageSync(event: String, param: JSONObject): String = getStorage(event, param).second.toString()

    fun removeStorageSync(event: String, param: JSONObject): String = removeStorage(event, param).second.toString()

    fun getStorageInfoSync(event: String): String = getStorageInfo(event).second.toString()

    fun clearStorageSync(event: String): String = clearStorage(event).second.toString()

    /**
     * The flag chooses the callback channel; the JSON body is passed unchanged in both cases.
     */
    private fun answer(result: Pair<Boolean, JSONObject>, callback: ICallback) {
        if (result.first) {
            callback.onSuccess(result.second)
        } else {
            callback.onFail(result.second)
        }
    }

    /**
     * 保存 data 与 dataType；超过存储上限时失败。
     */
    private fun setStorage(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        // Only a missing "key" field fails. An empty key is accepted and is stored under the bare
        // prefix.
        if (!param.has("key")) {
            return false to apiFail(event, "key is empty")
        }
        val key = KEY_PREFIX + param.optString("key")
        // putOpt skips null values, so a call without data or dataType stores JSON that lacks
        // those fields.
        val value = JSONObject()
            .putOpt("data", param.opt("data"))
            .putOpt("dataType", param.opt("dataType"))
            .toString()
        val items = storedItems()
        // When a key is replaced, its old size is subtracted so the check counts only the change.
        // Example: with a total of 10,485,000 bytes, an old item of 500 bytes and a new item of
        // 900, the new total is 10,485,400. That does not exceed 10,485,760, so the write is
        // accepted.
        val oldSize = items[key]?.let { itemSize(key, it) } ?: 0
        // The limit is LIMIT_SIZE_KB * 1024 = 10,485,760 bytes. The message divides LIMIT_SIZE_KB
        // by 1024, so it reads "10Mb".
        if (totalSize(items) - oldSize + itemSize(key, value) > LIMIT_SIZE_KB * 1024L) {
            return false to apiFail(event, "exceed storage max size ${LIMIT_SIZE_KB / 1024}Mb")
        }
        LocalStorage.getInstance().putString(key, value)
        return true to apiHandler.successResult(event)
    }

    private fun getStorage(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        // An absent key param becomes "" through optString, which looks up the bare prefix. A key
        // that is not stored fails with "data not found".
        val value = LocalStorage.getInstance().getString(KEY_PREFIX + param.optString("key"), null)
            ?: return false to apiFail(event, "data not found")
        val stored = JSONObject(value)
        return true to apiHandler.successResult(event)
            .putOpt("data", stored.opt("data"))
            .putOpt("dataType", stored.opt("dataType"))
    }

    private fun removeStorage(event: String, param: JSONObject): Pair<Boolean, JSONObject> {
        // Removal reports success even when the key was not stored.
        LocalStorage.getInstance().remove(KEY_PREFIX + param.optString("key"))
        return true to apiHandler.successResult(event)
    }

    /**
     * keys 为全部键，currentSize/limitSize 以 KB 计。
     */
    private fun getStorageInfo(event: String): Pair<Boolean, JSONObject> {
        val items = storedItems()
        val keys = JSONArray()
        // The prefix is stripped, so callers see their own keys, in rowid order.
        items.keys.forEach { keys.put(it.substring(KEY_PREFIX.length)) }
        // Rounds up to whole KB: 0 bytes gives 0, 1 byte gives 1, 1024 bytes gives 1 and 1025
        // bytes gives 2.
        val currentSize = (totalSize(items) + 1023) / 1024
        return true to apiHandler.successResult(event)
            .put("keys", keys)
            .put("currentSize", currentSize)
            .put("limitSize", LIMIT_SIZE_KB)
    }

    private fun clearStorage(event: String): Pair<Boolean, JSONObject> {
        // Without a database the call fails before anything is deleted.
        val db = KeyValueDbHelper.getDatabase() ?: return false to apiFail(event)
        try {
            db.delete(
                "t_key_value",
                "substr(_key, 1, ?) = ?",
                arrayOf(KEY_PREFIX.length.toString(), KEY_PREFIX)
            )
        } finally {
            // The database reference is released even when the delete throws.
            db.releaseReference()
        }
        return true to apiHandler.successResult(event)
    }

    /**
     * The stored values by their prefixed keys, in insertion order.
     */
    private fun storedItems(): Map<String, String> {
        val items = LinkedHashMap<String, String>()
        // Without a database the map is empty. Size checks then see 0 bytes, and getStorageInfo
        // reports no keys.
        val db = KeyValueDbHelper.getDatabase() ?: return items
        try {
            db.rawQuery(
                "select _key,_value from t_key_value where substr(_key, 1, ?) = ? order by rowid;",
                arrayOf(KEY_PREFIX.length.toString(), KEY_PREFIX)
            ).use {
                while (it.moveToNext()) {
                    items[it.getString(0)] = it.getString(1)
                }
            }
        } finally {
            db.releaseReference()
        }
        return items
    }

    /**
     * Counts UTF-8 bytes of the key minus the prefix length, plus the value's bytes, so the prefix
     * never counts against the limit. Example: key "storage:a" (9 bytes) and value {"data":1} (10
     * bytes) give 1 + 10 = 11.
     */
    private fun itemSize(key: String, value: String): Long =
        (key.toByteArray().size - KEY_PREFIX.length + value.toByteArray().size).toLong()

    private fun totalSize(items: Map<String, String>): Long =
        items.entries.sumOf { itemSize(it.key, it.value) }

    companion object {
        /**
         * The prefix keeps these entries apart from other data in the same key-value table and the
         * same LocalStorage.
         */
        private const val KEY_PREFIX = "storage:"
        /**
         * 10 * 1024 KB, that is 10 MB; getStorageInfo reports it as limitSize.
         */
        private const val LIMIT_SIZE_KB = 10 * 1024
    }
}
