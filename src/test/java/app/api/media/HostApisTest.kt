/*
 * Robolectric tests of applet APIs that hand work to the host's IAppletHandler (sharing, more-menu
 * clicks, user info, opening another applet), plus image, store and authorize APIs. A recording
 * Host is installed on FinAppClient before AppletHome.launch. It answers each request at once, so
 * most results are ready when activity.invoke returns. tearDown puts a StubAppletHandler back,
 * because the handler is global and would otherwise carry over into other tests. The store-list
 * test runs a local StoreServer over a temporary folder and polls for the answer, since that reply
 * comes back from the network.
 */
package app.api.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.Base64
import app.api.AppletHome
import app.api.AppletHome.answer
import app.api.AppletHome.invoke
import app.applet.load.FinAppState
import app.store.server.StoreServer
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class HostApisTest {

    /** The host's handler: records what the applet hands it and answers at once. */
    private class Host : IAppletHandler {
        /**
         * Set from shareAppMessage's id argument, which arrives as a JSON string carrying appId
         * and params.
         */
        var shared: JSONObject? = null
        var sharedImage: Bitmap? = null
        /**
         * Holds the click's arguments in call order: appId, id, title, icon bitmap.
         */
        var clicked: List<Any?>? = null
        /**
         * A fixed user that operateWXData is expected to pass through unchanged.
         */
        override fun getUserInfo(): Map<String, String?> = mapOf("nickName" to "Ann", "avatarUrl" to "https://a.example/ann.png")
        override fun onNavigationBarCloseButtonClicked(appId: String) {}
        override fun getRegisteredMoreMenuItems(frameId: String?): List<MoreMenuItem>? = null
        override fun onRegisteredMoreMenuItemClicked(appId: String, id: String, title: String, iconData: String?,
                                                     iconBitmap: Bitmap?, callback: IAppletHandler.IAppletCallback) {
            // The test expects the menu item's path to arrive as id and its menuId as title.
            clicked = listOf(appId, id, title, iconBitmap)
            // Answering inside the call lets the API reply before invoke returns.
            callback.onSuccess(null)
        }
        override fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? = null
        override fun shareAppMessage(id: String, iconBitmap: Bitmap?, callback: IAppletHandler.IAppletCallback) {
            // Throws if the id is not valid JSON, which would fail the share test.
            shared = JSONObject(id)
            sharedImage = iconBitmap
            callback.onSuccess(null)
        }
    }

    /**
     * JUnit makes a new test instance per test, so each test starts with empty records.
     */
    private val host = Host()

    @get:Rule
    val folder = TemporaryFolder()

    @After
    fun tearDown() {
        // Restores a neutral global handler so the recording Host does not leak into later tests.
        FinAppClient.appletHandler = applet.api.impl.StubAppletHandler()
    }

    private fun launch(): FinAppHomeActivity {
        // Installed before launching so the applet is running with this host from the start.
        FinAppClient.appletHandler = host
        return AppletHome.launch()
    }

    /** Puts a small red PNG in the applet's temp folder and gives its finfile path. */
    private fun FinAppHomeActivity.tempImage(): String {
        // A 4x4 image; the share test checks that a bitmap of width 4 reaches the host.
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // The temp folder may not exist yet, and opening the output stream would fail without it.
        File(mAppConfig.getMiniAppTempPath(this)).mkdirs()
        File(mAppConfig.getMiniAppTempPath(this), "tmp_icon.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The API is expected to resolve this finfile path to the file just written into the temp
        // folder.
        return "finfile://tmp_icon.png"
    }

    @Test
    fun shareAppMessageHandsTitlePathAndImageToTheHost() {
        val activity = launch()
        val params = JSONObject().put("title", "Hi").put("path", "pages/a?x=1").put("imageUrl", activity.tempImage())
        // The double bang asserts that the host's immediate answer made the reply available
        // synchronously.
        assertEquals("shareAppMessage:ok", activity.invoke("shareAppMessage", params)!!.getString("errMsg"))
        val shared = host.shared!!
        assertEquals("app1", shared.getString("appId"))
        assertEquals("Hi", shared.getJSONObject("params").getString("title"))
        assertEquals("pages/a?x=1", shared.getJSONObject("params").getString("path"))
        assertEquals(4, host.sharedImage!!.width)
    }

    @Test
    fun shareAppMessageCheckIsCancelled() {
        val activity = launch()
        // With isCheck set the call answers cancel and never reaches the host, so nothing is
        // recorded.
        assertEquals("shareAppMessage:cancel", activity.invoke("shareAppMessage", JSONObject().put("isCheck", true))!!.getString("errMsg"))
        assertEquals(null, host.shared)
    }

    @Test
    fun menuButtonListReportsTheItemClick() {
        val activity = launch()
        val params = JSONObject().put("menuId", "m1").put("path", "pages/b").put("imageUrl", activity.tempImage())
        assertEquals("menuButtonList:ok", activity.invoke("menuButtonList", params)!!.getString("errMsg"))
        assertEquals(listOf("app1", "pages/b", "m1"), host.clicked!!.take(3))
        // The image URL is read into a bitmap before the click is reported, so the fourth argument
        // is present.
        assertNotNull(host.clicked!![3])
    }

    @Test
    fun operateWXDataReturnsTheHostsUserInfo() {
        val activity = launch()
        // Only this api_name is answered with the host's user info; the call below with another
        // name fails.
        val result = activity.invoke("operateWXData", JSONObject().put("data", JSONObject().put("api_name", "webapi_getuserinfo")))!!
        val userInfo = result.getJSONObject("data").getJSONObject("userInfo")
        assertEquals("Ann", userInfo.getString("nickName"))
        assertEquals("https://a.example/ann.png", userInfo.getString("avatarUrl"))
        val other = activity.invoke("operateWXData", JSONObject().put("data", JSONObject().put("api_name", "webapi_other")), 2)
        assertEquals("operateWXData:fail", other!!.getString("errMsg"))
    }

    @Test
    fun base64ToTempFilePathWritesTheCroppedPng() {
        val activity = launch()
        val bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        val png = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // Worked crop: from the 8x6 image, x 2 and width 3 take columns 2 to 4, y 1 and height 2
        // take rows 1 to 2, so the written PNG is 3x2.
        val params = JSONObject().put("base64Data", Base64.encodeToString(png, Base64.NO_WRAP))
            .put("x", 2).put("y", 1).put("width", 3).put("height", 2)
        val path = activity.invoke("base64ToTempFilePath", params)!!.getString("tempFilePath")
        // The answer is a finfile path; the config maps it to the absolute file for decoding.
        val file = File(FinAppState.appConfig.getFinFileAbsolutePath(activity, path))
        val written = BitmapFactory.decodeFile(file.path)
        assertEquals(3, written.width)
        assertEquals(2, written.height)
        // Data that does not decode as base64 fails instead of writing a file.
        val bad = activity.invoke("base64ToTempFilePath", JSONObject().put("base64Data", "not base64!"), 2)
        assertEquals("base64ToTempFilePath:fail", bad!!.getString("errMsg"))
    }

    @Test
    fun getFinstoreConfigAnswersTheStoreRecordAndAuthorizeIsGranted() {
        FinAppClient.appletHandler = host
        // The store record given at launch is what getFinstoreConfig answers with, so its
        // groupName comes back.
        val activity = AppletHome.launch(finStoreApp = """{"appId":"app1","groupName":"G"}""")
        assertEquals("G", activity.invoke("getFinstoreConfig")!!.getString("groupName"))
        assertEquals("authorize:ok", activity.invoke("authorize", JSONObject().put("scope", "scope.userInfo"))!!.getString("errMsg"))
    }

    @Test
    fun manageAppletGetListReturnsTheStoresList() {
        val root = folder.newFolder("store")
        // The server serves applets from folders named by appId under applets, each with its
        // app.json.
        File(root, "applets/app2").mkdirs()
        File(root, "applets/app2/app.json").writeText("""{"name":"Applet app2","version":"1.0.0","sequence":1}""")
        // use closes the server when the block ends, including when an assertion fails.
        StoreServer(root) { it }.use { server ->
            val activity = launch()
            // Points the store config at the local server; the "/api/v1/mop/" prefix combines with
            // the list route into the path asserted at the end.
            FinAppState.finAppInfo.finStoreConfig = FinStoreConfig("key", "secret", server.apiServer, "", "/api/v1/mop/", "", "MD5")
            FinAppState.finAppConfig.userId = "user1"
            // The list comes back from an HTTP request, so the answer is polled for up to 10
            // seconds, idling each round so the callback can be delivered.
            activity.invoke("manageAppletGetList")
            val end = System.currentTimeMillis() + 10000
            while (activity.answer(1) == null && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                AppletHome.idle()
            }
            // The list sits two data levels deep, under the server's own data wrapper.
            val app2 = activity.answer(1)!!.getJSONObject("data").getJSONObject("data").getJSONArray("list").getJSONObject(0)
            assertEquals("app2", app2.getString("appId"))
            assertEquals("Applet app2", app2.getString("name"))
            // Exactly one request, a POST to the list route, is expected.
            assertEquals(listOf("POST /api/v1/mop/runtime/manage/app-list"), server.getRequests())
        }
    }

    @Test
    fun navigateToMiniProgramAsksTheHostToStartTheOtherApplet() {
        val app = RuntimeEnvironment.getApplication()
        // the host's init; the licence stand-in refuses the key, so the host's start stops at the licence gate
        val storeConfig = FinStoreConfig("key", "secret", "http://127.0.0.1:1", "", "api", "", "MD5")
        FinAppClient.init(app, FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).build(), null)
        val activity = launch()
        val params = JSONObject().put("appId", "app2").put("path", "pages/a?x=1")
        assertEquals("navigateToMiniProgram:ok", activity.invoke("navigateToMiniProgram", params)!!.getString("errMsg"))
        // Drains every activity start the application recorded and reads each one's applet info;
        // exactly one start, for app2, is expected.
        val started = generateSequence { shadowOf(app).nextStartedActivity }
            .map { Gson().fromJson(it.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO), FinAppInfo::class.java) }
            .toList()
        assertEquals(listOf("app2"), started.map { it?.appId })
    }
}
