/*
 * Before each test, initialises FinAppClient with a store at a loopback address and records init's
 * error callback. The tests then use the appletApiManager and StoreRegistry that init leaves in
 * place even though it refuses the key.
 */
package com.syvonix.lib.applet.client

import android.webkit.CookieManager
import app.aidl.router.AppletServiceBinder
import app.store.StoreRegistry
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FinAppClientTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by onError as a code and message pair; it stays null if init reports no error.
     */
    private var error: Pair<Int, String?>? = null

    @Before
    fun init() {
        val config = FinAppConfig.Builder()
            .setFinStoreConfigs(listOf(FinStoreConfig("key", "secret", "http://127.0.0.1:9", "", "/api/v1/mop", "", "MD5")))
            .build()
        FinAppClient.init(app, config, object : FinCallback<Any> {
            override fun onSuccess(result: Any?) {}
            override fun onError(code: Int, message: String?) { error = code to message }
            override fun onProgress(status: Int, info: String?) {}
        })
    }

    @Test
    fun initAnswersInvalidKey() {
        // The refusal comes with code -1 and the invalid-key string resource.
        assertEquals(-1 to app.getString(R.string.fin_applet_app_key_is_invalid), error)
    }

    // Behind the licence gate: init has stored the config and manager before its check.
    @Test
    fun usedAppletRecordsFollowAidlUsageReports() {
        // The record needs apiUrl and frameworkVersion set, and it exists before any usage is
        // reported.
        StoreRegistry.appletStore.save(FinApplet().apply { id = "a1"; apiUrl = "http://127.0.0.1:9"; frameworkVersion = "1.0" })
        val manager = FinAppClient.appletApiManager
        assertFalse(manager.isUsedApplet("a1"))
        // The binder wraps a service built by Robolectric, so the usage report takes the AIDL
        // service path.
        val binder = AppletServiceBinder(Robolectric.setupService(FinAppAIDLService::class.java))
        binder.recordAppletUsage("a1")
        // After one report the used list holds a1 exactly once; removeUsedApplet then clears it.
        assertEquals(listOf("a1"), manager.getUsedApplets().map { it.id })
        manager.removeUsedApplet("a1")
        assertFalse(manager.isUsedApplet("a1"))
    }

    @Test
    fun cookieOfAnAppletWithoutProcessIsSetHere() {
        // No applet process exists for c1, so the cookie lands in this process's CookieManager.
        FinAppClient.appletApiManager.setCookie(app, "c1", "http://example.test/", "k=v")
        assertEquals("k=v", CookieManager.getInstance().getCookie("http://example.test/"))
    }

    @Test
    fun appletPathsLieInItsStoreDirectory() {
        StoreRegistry.appletStore.save(FinApplet().apply { id = "a1"; apiUrl = "http://127.0.0.1:9"; frameworkVersion = "1.0" })
        val manager = FinAppClient.appletApiManager
        assertTrue(manager.getAppletSourcePath(app, "a1")!!.startsWith(app.filesDir.absolutePath))
        // An empty applet id gives a null temp path rather than a path.
        assertEquals(null, manager.getAppletTempPath(app, ""))
    }
}
