/*
 * Robolectric tests of the storage APIs through AppletBridge, with call for the asynchronous names
 * and sync for the Sync forms. The bridge clears storage when it is built, and JUnit builds a new
 * test instance per test, so each test starts with empty storage. The tests check values with
 * their dataType, key listing in insertion order, removal, clearing, and that storage ignores a
 * render-cache key held in the same LocalStorage.
 */
package app.api.storage

import app.api.check.AppletBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageApiTest {
    /**
     * Clearing up front keeps entries from earlier tests out of the key lists asserted below.
     */
    private val bridge = AppletBridge().apply { sync("clearStorageSync") }

    @Test
    fun setGetInfoRemoveClear() {
        // Each value is stored with its dataType, and getStorage returns that type next to the
        // data.
        bridge.call("setStorage", JSONObject().put("key", "user").put("data", JSONObject().put("name", "n1")).put("dataType", "Object"))
        bridge.call("setStorage", JSONObject().put("key", "n").put("data", "42").put("dataType", "Number"))
        val got = bridge.call("getStorage", JSONObject().put("key", "user"))
        assertEquals("n1", got.getJSONObject("data").getString("name"))
        assertEquals("Object", got.getString("dataType"))

        val info = bridge.call("getStorageInfo")
        // Keys are listed in the order they were set, user before n.
        assertEquals("[\"user\",\"n\"]", info.getJSONArray("keys").toString())
        // These are the size figures the API is expected to report for the two small entries
        // above.
        assertEquals(1, info.getInt("currentSize"))
        assertEquals(10240, info.getInt("limitSize"))

        bridge.call("removeStorage", JSONObject().put("key", "user"))
        // A removed key reads as a failure with this exact message, not as empty data.
        assertEquals("getStorage:fail data not found", bridge.call("getStorage", JSONObject().put("key", "user")).getString("errMsg"))
        bridge.call("clearStorage")
        assertEquals(0, bridge.call("getStorageInfo").getJSONArray("keys").length())
    }

    @Test
    fun syncFormsAnswerTheSame() {
        assertEquals("setStorageSync:ok", bridge.sync("setStorageSync", JSONObject().put("key", "k").put("data", "v")).getString("errMsg"))
        assertEquals("v", bridge.sync("getStorageSync", JSONObject().put("key", "k")).getString("data"))
        assertEquals("[\"k\"]", bridge.sync("getStorageInfoSync").getJSONArray("keys").toString())
        bridge.sync("removeStorageSync", JSONObject().put("key", "k"))
        // The Sync forms report failure in the same shape, under their own name.
        assertEquals("getStorageSync:fail data not found", bridge.sync("getStorageSync", JSONObject().put("key", "k")).getString("errMsg"))
        bridge.sync("setStorageSync", JSONObject().put("key", "k2").put("data", "v"))
        bridge.sync("clearStorageSync")
        assertEquals(0, bridge.sync("getStorageInfoSync").getJSONArray("keys").length())
    }

    @Test
    fun storageLeavesTheRenderCacheAlone() {
        // Written straight to LocalStorage under a render-cache key; clearStorage must not remove
        // it, and getStorageInfo must not list it.
        app.storage.LocalStorage.getInstance().putString("render-cache:pages/index", "cached")
        bridge.call("clearStorage")
        assertEquals(0, bridge.call("getStorageInfo").getJSONArray("keys").length())
        assertEquals("cached", app.storage.LocalStorage.getInstance().getString("render-cache:pages/index", null))
    }
}
