package com.syvonix.lib.applet.utils

import org.json.JSONArray
import org.json.JSONException

object JsonUtil {
    /**
     * Parses a JSON array of numbers such as "[1,2]"; a missing or malformed array gives null.
     */
    @JvmStatic
    fun parseToIntArray(json: String?): IntArray? {
        if (json.isNullOrBlank()) {
            return null
        }
        return try {
            val array = JSONArray(json)
            // getInt also takes numeric strings and truncates decimals, so "[1.9,\"2\"]" gives [1,
            // 2]. Any other element makes the result null.
            IntArray(array.length()) { array.getInt(it) }
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
    }
}
