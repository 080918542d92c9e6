/*
 * Starts an applet screen under Robolectric from an encrypted applet zip and an unpacked framework
 * that the setup writes to disk, then drives it through the service page's bridge. The tests check
 * page loading, the page stack, tabs, API callbacks and the more menu. startApplet builds the
 * files and the intent, launches AppHome0 and waits until the service WebView has a URL.
 * serviceReady must be published before any page exists, and serviceInvoke sends an API call under
 * callback id 7. Each helper idles the main looper after dispatching, so posted work has run
 * before the asserts.
 */
package com.syvonix.lib.applet.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import app.api.AppletHome.jsCore
import org.robolectric.RuntimeEnvironment
import app.chat.PageView
import app.task.CertUtils
import app.util.getFrameworkDirByName
import com.google.gson.Gson
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.remote.ExtensionApiService
import com.syvonix.lib.applet.remote.ExtensionWebApiService
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * The applet screen, entered behind the licence gate: the activity the main process starts for an
 * applet whose zip and framework are already on disk. The test plays the service's part by calling
 * the service bridge the way service.js does.
 */
@RunWith(RobolectricTestRunner::class)
class FinAppHomeActivityTest {
    private val appId = "screenapp"
    private val frameworkVersion = "1.0.0"
    /**
     * The app config handed over by serviceReady: root names the start page and tabBar lists two
     * tabs. The start page test expects "pages/index.html" for root "pages/index", so the screen
     * adds the ".html" suffix.
     */
    private val config = """{"root":"pages/index","tabBar":{"list":[{"pagePath":"pages/tab1","text":"a"},{"pagePath":"pages/tab2","text":"b"}]}}"""
    private lateinit var controller: ActivityController<FinAppHomeActivity.AppHome0>
    private lateinit var activity: FinAppHomeActivity

    @Before
    fun startApplet() {
        val context: Context = RuntimeEnvironment.getApplication()
        // No main process here: the AIDL and extension-API services cannot be bound, so their
        // calls stay queued.
        shadowOf(RuntimeEnvironment.getApplication()).apply {
            declareActionUnbindable("${context.packageName}.action.APP_AIDL_SERVER")
            declareComponentUnbindable(ComponentName(context, ExtensionApiService::class.java))
            declareComponentUnbindable(ComponentName(context, ExtensionWebApiService::class.java))
        }
        val store = FinStoreConfig("key", "secret", "http://127.0.0.1:1", "", "/api/v1/mop", "", "MD5")
        // The framework as the store client unpacks it: css and script folders.
        val framework = File(getFrameworkDirByName(context, store.storeName, frameworkVersion), "")
        File(framework, "css").mkdirs()
        File(framework, "css/page.css").writeText("")
        File(framework, "script").mkdirs()
        File(framework, "script/service.js").writeText("")
        File(framework, "script/view.js").writeText("")
        // The applet zip, encrypted with the applet's password as the store serves it.
        val src = File(context.cacheDir, "src").apply { mkdirs() }
        // Every page the config names, and every navigation target the tests use, gets an html
        // file. service.html is the file the service WebView loads.
        listOf("service.html", "pages/index.html", "pages/next.html", "pages/tab1.html", "pages/tab2.html").forEach {
            File(src, it).apply { parentFile!!.mkdirs() }.writeText("<html></html>")
        }
        val zip = File(context.cacheDir, "$appId.zip")
        // The password comes from CertUtils for "miniprogram" + appId, here
        // "miniprogramscreenapp". isIncludeRootFolder = false puts the entries at the zip root, as
        // "pages/index.html" rather than "src/pages/index.html".
        ZipFile(zip, CertUtils.getPassword("miniprogram$appId").toCharArray()).addFolder(src, ZipParameters().apply {
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.ZIP_STANDARD
            isIncludeRootFolder = false
        })
        val info = FinAppInfo().apply {
            appId = this@FinAppHomeActivityTest.appId
            appType = "release"
            appPath = zip.absolutePath
            finStoreConfig = store
            this.frameworkVersion = this@FinAppHomeActivityTest.frameworkVersion
            packages = emptyList()
        }
        val intent = Intent(context, FinAppHomeActivity.AppHome0::class.java)
            .putExtra("finAppConfig", Gson().toJson(FinAppConfig.Builder().build()))
            .putExtra("finAppInfo", Gson().toJson(info))
            .putExtra("sessionId", "s1")
            .putExtra("hasDownloadedApplet", true)
        controller = Robolectric.buildActivity(FinAppHomeActivity.AppHome0::class.java, intent).setup()
        activity = controller.get()
        // The applet is unzipped off the main thread; the service page loads once that is done.
        for (i in 0 until 100) {
            idle()
            if (serviceWebView().url != null) break
            Thread.sleep(50)
        }
    }

    private fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The service WebView is taken as the first child of appService. The cast throws if anything
     * else sits at index 0.
     */
    private fun serviceWebView() = activity.mAppLoadManager.appService.getChildAt(0) as android.webkit.WebView

    private fun serviceReady() {
        // Publishing custom_event_serviceReady with config is what opens the start page; before
        // this call pageCount() is 0.
        serviceWebView().jsCore().publishHandler("custom_event_serviceReady", config, "[]")
        idle()
    }

    private fun serviceInvoke(event: String, params: String) {
        // "7" is the callback id. The screen's reply names it again as the first argument of
        // invokeCallbackHandler.
        serviceWebView().jsCore().invokeHandler(event, params, "7")
        idle()
    }

    @Test
    fun serviceLoadsServiceHtml() {
        val url = shadowOf(serviceWebView()).lastLoadedUrl
        assertTrue(url, url.endsWith("service.html"))
    }

    @Test
    fun startPageOpensWhenServiceIsReady() {
        assertEquals(0, activity.mPageManager!!.pageCount())
        serviceReady()
        assertEquals(1, activity.mPageManager!!.pageCount())
        assertEquals("pages/index.html", activity.currentPage!!.pagePath)
    }

    @Test
    fun aHotStartKeepsTheLoadedPage() {
        serviceReady()
        val page = activity.currentPage!!
        // The page's own WebView reports viewReady, so the page is loaded when the hot-start
        // intent arrives. The assert then requires the very same PageView instance to remain
        // current.
        page.currentPage.pageWebView.jsCore().publishHandler("custom_event_viewReady", "{}", "[]")
        idle()
        controller.newIntent(Intent().putExtra(FinAppBaseActivity.EXTRA_IS_HOT_START, true))
        idle()
        assertSame(page, activity.currentPage)
    }

    @Test
    fun navigateToAndBackChangeThePageStack() {
        serviceReady()
        serviceInvoke("navigateTo", """{"url":"pages/next.html"}""")
        assertEquals(2, activity.mPageManager!!.pageCount())
        assertEquals("pages/next.html", activity.currentPage!!.pagePath)
        // delta 1 pops one page, taking the stack from 2 pages back to 1 and the current page back
        // to index.
        serviceInvoke("navigateBack", """{"delta":1}""")
        assertEquals(1, activity.mPageManager!!.pageCount())
        assertEquals("pages/index.html", activity.currentPage!!.pagePath)
    }

    @Test
    fun switchTabSelectsTheTab() {
        serviceReady()
        serviceInvoke("switchTab", """{"url":"pages/tab2.html"}""")
        val page: PageView = activity.currentPage!!
        assertEquals("pages/tab2.html", page.pagePath)
        assertEquals("pages/tab2.html", page.tabBar.currentTabItemView.pagePath)
    }

    @Test
    fun apiResultComesBackToTheCaller() {
        serviceReady()
        serviceInvoke("getSystemInfo", "{}")
        val js = shadowOf(serviceWebView()).lastEvaluatedJavascript
        assertTrue(js, js.startsWith("javascript:ServiceJSBridge.invokeCallbackHandler(7,"))
        // For a script "javascript:ServiceJSBridge.invokeCallbackHandler(7,{...})",
        // substringAfter("(7,") and removeSuffix(")") leave only the "{...}" object for
        // JSONObject.
        assertEquals("getSystemInfo:ok", JSONObject(js.substringAfter("(7,").removeSuffix(")")).getString("errMsg"))
    }

    @Test
    fun moreMenuOpensTheAboutScreen() {
        serviceReady()
        val page = activity.currentPage!!
        page.moreMenu.findViewById<View>(R.id.rlAboutApplet).performClick()
        // Robolectric records the started about screen instead of launching it, so
        // nextStartedActivity shows which class the click asked for.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AboutAppletActivity::class.java.name, started.component!!.className)
    }
}
