/*
 * Drives StoreImpl end to end against a StoreServer that serves a file tree on loopback: starting
 * applets, refetching changed versions, interval update checks, subpackage downloads with MD5
 * checks, error-code mapping, event reports, framework unzipping and applet screens. setUp lays
 * out applet app1 (version 1.0.0, sequence 1) and framework 1.2.0 under root. It points a config
 * at the server and takes the default store from a StoreRegistry built with that config. Tests
 * republish files with writeApplet while the client runs, then poll with waitUntil until the local
 * stores show the result. tearDown destroys every opened screen, closes the server and empties the
 * shared local stores.
 */
package app.store.update

import app.aidl.router.FinAppProcessPool
import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import app.aidl.router.FinAppAidlRouter
import app.api.AppletHome
import app.api.AppletHome.jsCore
import app.api.AppletHome.serviceWebView
import app.applet.load.FinAppState
import app.callback.FrameworkManager
import app.net.http.RetrofitProvider
import app.store.StoreRegistry as LocalStores
import app.store.server.StoreServer
import app.task.CertUtils
import app.util.getFileMd5
import app.util.getFrameworkDirByName
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.modules.common.eventRecorder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File

/**
 * The store client against the store server stand-in on loopback. FinAppClient.init refuses the
 * key (the licence stand-in decodes nothing), so each test enters at the step after the check.
 */
@RunWith(RobolectricTestRunner::class)
class StoreImplTest {

    /**
     * TemporaryFolder gives each test a fresh directory and deletes it afterwards, so the tree
     * served from root never keeps files written by an earlier test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var app: Application
    private lateinit var root: File
    private lateinit var server: StoreServer
    private lateinit var store: StoreImpl
    /**
     * Every activity built by openScreen, kept so tearDown can take each one through pause, stop
     * and destroy.
     */
    private val screens = mutableListOf<ActivityController<out FinAppHomeActivity>>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        // applet processes registered, and notices left waiting for them, by other tests in this JVM would be taken
        // for app1's
        FinAppProcessPool.getFinAppProcesses().forEach { FinAppProcessPool.removeFinAppProcess(it) }
        FinAppAidlRouter.pendingFinAppActions.clear()
        root = folder.newFolder("store")
        // The served layout is applets/<appId>/app.json for metadata and applets/<appId>/source
        // for content. frameworks/<version> holds the framework files: here 1.2.0 with one css
        // file and two scripts.
        writeApplet("app1", "1.0.0", 1)
        File(root, "frameworks/1.2.0/css").mkdirs()
        File(root, "frameworks/1.2.0/css/app.css").writeText("body{}")
        File(root, "frameworks/1.2.0/script").mkdirs()
        File(root, "frameworks/1.2.0/script/a.js").writeText("var a")
        File(root, "frameworks/1.2.0/script/b.js").writeText("var b")
        server = StoreServer(root) { CertUtils.getPassword(it) }
        // The positional arguments are the key and secret, the server's API address, and the
        // "/api/v1/mop/" prefix that every request asserted below begins with. "MD5" matches the
        // digests the tests compare with getFileMd5.
        val storeConfig = FinStoreConfig("key", "secret", server.apiServer, "", "/api/v1/mop/", "", "MD5")
        val config = FinAppConfig.Builder()
            .setFinStoreConfigs(listOf(storeConfig))
            .setUserId("user1")
            .setAppletIntervalUpdateLimit(10)
            .build()
        // Cleared before init, so anything RetrofitProvider holds from an earlier test in this JVM
        // is dropped before the store is built.
        RetrofitProvider.clear()
        FinAppClient.init(app, config, null)
        // Asserting false pins the precondition every test relies on: init stops at its check, so
        // the store is built by hand from the same config.
        assertTrue(!FinAppClient.checkLicense())
        store = StoreRegistry(app, config).getDefaultStore() as StoreImpl
    }

    @After
    fun tearDown() {
        screens.forEach { it.pause().stop().destroy() }
        server.close()
        // Both registries are shared objects. Without clearing them, app1's record from one test
        // would satisfy the next test's waitUntil before any download had happened.
        LocalStores.appletStore.clear()
        LocalStores.usedAppletStore.clear()
    }

    /**
     * sequence is written as a bare JSON number. extra is spliced in raw after groupId, so it must
     * start with a comma: extra ,"codeId":"c1" gives ..."groupId":"g1","codeId":"c1"}. Writing
     * again for the same appId overwrites both files, and service.html contains the version, so
     * each version has a different digest.
     */
    private fun writeApplet(appId: String, version: String, sequence: Int, extra: String = "") {
        val dir = File(root, "applets/$appId/source")
        dir.mkdirs()
        File(dir, "service.html").writeText("<html>$version</html>")
        File(root, "applets/$appId/app.json").writeText(
            """{"name":"Applet $appId","version":"$version","sequence":$sequence,"groupId":"g1"$extra}"""
        )
    }

    /**
     * Polls for up to 20 s, draining the main looper between checks so callbacks posted there can
     * run. The 20 ms sleep leaves time for background threads. The final assert fails the test if
     * the condition is still false at the deadline.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /** Binds the services in-process (both ways), runs the start and opens the applet screen it started. */
    private fun openScreen(start: () -> Unit): FinAppHomeActivity {
        AppletHome.bindServices()
        FinAppAidlRouter.bindAidlService(app)
        shadowOf(Looper.getMainLooper()).idle()
        // Clearing first makes nextStartedActivity below return what start() launched, not an
        // activity queued by the binds.
        shadowOf(app).clearNextStartedActivities()
        start()
        val intent = shadowOf(app).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent.component!!.className) as Class<FinAppHomeActivity>
        // setup() takes the screen through create, start and resume before it is returned.
        return Robolectric.buildActivity(screen, intent).setup().also { screens.add(it) }.get()
    }

    private fun setWifi() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Marks the active network as connected Wi-Fi. updateCheckDownloadsAChangedVersion sets
        // this just before calling intervalCheckForUpdates.
        shadowOf(manager).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED
            )
        )
    }

    @Test
    fun startThroughTheStoreDownloadsRecordsAndStartsTheAppletScreen() {
        store.startAppletWithInfo(app, "app1", "release", null, null, null, null)

        // The launch is checked as soon as the call returns, while the download is waited for
        // afterwards: the screen is started before the applet is on disk.
        val started = shadowOf(app).nextStartedActivity
        assertTrue(started.component!!.className.startsWith("com.syvonix.lib.applet.main.FinAppHomeActivity\$AppHome"))
        waitUntil { LocalStores.appletStore.load("app1")?.path != null }
        val applet = LocalStores.appletStore.load("app1")!!
        assertTrue(File(applet.path).exists())
        // The stored fileMd5 must equal the digest of the file at path, so the record describes
        // the bytes actually written.
        assertEquals(applet.fileMd5, getFileMd5(File(applet.path)))
        assertEquals("1.2.0", applet.frameworkVersion)
        assertTrue(LocalStores.usedAppletStore.loadAll()!!.any { it.id == "app1" })
        // The requests are joined into one string, so each contains check searches all of them:
        // the applet info lookup, the latest framework pack, then the framework and applet zips
        // named by version.
        val requests = server.getRequests().joinToString("\n")
        assertTrue(requests.contains("/api/v1/mop/runtime/gray-release/app"))
        assertTrue(requests.contains("/api/v1/mop/runtime/latest-basic-pack"))
        assertTrue(requests.contains("/files/framework/1.2.0.zip"))
        assertTrue(requests.contains("/files/applet/app1/1.0.0/app1.zip"))
    }

    @Test
    fun startFromTheLocalCopyRefetchesAndDownloadsAChangedVersion() {
        store.startAppletWithInfo(app, "app1", "release", null, null, null, null)
        waitUntil { LocalStores.appletStore.load("app1")?.path != null }
        // The 1.0.0 copy from the first start becomes the local record the task starts from.
        val local = store.findDownloadedApplet("app1", "release")!!
        // Publishing 1.0.1 with sequence 2 after the first download means the task's refetch finds
        // a version newer than its local copy.
        writeApplet("app1", "1.0.1", 2)
        val info = FinAppInfo().apply { appId = "app1"; appType = "release" }

        // run() is called on the test thread; the test only checks that the run ends with 1.0.1
        // stored.
        AppStartTask(store, "app1", info, null, local, AppletFieldCopier(store, local), app).run()

        waitUntil { LocalStores.appletStore.load("app1")?.version == "1.0.1" }
        val applet = store.findDownloadedApplet("app1", "release")!!
        assertEquals(applet.fileMd5, getFileMd5(File(applet.path)))
        // The stored path nests appId, type and version: app1/release/1.0.1/.
        assertTrue(applet.path.contains("app1/release/1.0.1/"))
    }

    @Test
    fun updateCheckDownloadsAChangedVersion() {
        store.startAppletWithInfo(app, "app1", "release", null, null, null, null)
        waitUntil { LocalStores.appletStore.load("app1")?.path != null }
        // the applet process counts the use
        val used = LocalStores.appletStore.load("app1")!!
        // The use is written to both the applet record and the used-applet store before the
        // interval check runs.
        used.numberUsed = 1
        LocalStores.appletStore.save(used)
        LocalStores.usedAppletStore.recordUsage(used)
        writeApplet("app1", "1.0.1", 2)
        setWifi()

        store.intervalCheckForUpdates()

        waitUntil { LocalStores.appletStore.load("app1")?.version == "1.0.1" }
        val applet = LocalStores.appletStore.load("app1")!!
        assertEquals(2, applet.sequence)
        assertEquals(applet.fileMd5, getFileMd5(File(applet.path)))
        // The update check went through the batch endpoint.
        assertTrue(server.getRequests().any { it.endsWith("runtime/gray-release/batch/app") })
    }

    @Test
    fun subpackageIsDownloadedAndItsMd5Checked() {
        File(root, "applets/app2/packages/main").mkdirs()
        File(root, "applets/app2/packages/main/index.js").writeText("page")
        // app2 has no source directory, only one package named main. The null url asserted below
        // shows that its info carries no whole-applet download address.
        File(root, "applets/app2/app.json").writeText("""{"name":"Applet 2","version":"2.0.0","sequence":1,"packages":[{"name":"main"}]}""")
        var fetched: FinApplet? = null
        store.requestAppletInfo("app2", "release", null, null, object : FinCallback<FinApplet> {
            override fun onSuccess(result: FinApplet) { fetched = result }
            override fun onError(code: Int, error: String?) {}
            override fun onProgress(status: Int, info: String?) {}
        })
        waitUntil { fetched != null }
        assertEquals(null, fetched!!.url)
        val pack = fetched!!.packages.single()
        val info = FinAppInfo().apply {
            // md5 is left empty on the info; the check exercised here is against the package's own
            // fileMd5.
            appId = "app2"; appType = "release"; appVersion = "2.0.0"; md5 = ""; finStoreConfig = store.storeConfig
        }
        var file: File? = null
        var error: String? = null
        val callback = object : FinCallback<File> {
            override fun onSuccess(result: File) { file = result }
            override fun onError(code: Int, message: String?) { error = message }
            override fun onProgress(status: Int, message: String?) {}
        }

        store.finAppDownloader.downloadPackage(info, pack, callback)
        waitUntil { file != null }
        assertEquals(pack.fileMd5, getFileMd5(file))

        // Deleted so the second call cannot be answered with the file already on disk.
        file!!.delete()
        // A one-character fileMd5 can never equal a 32-character hex digest, so this download has
        // to end in onError.
        store.finAppDownloader.downloadPackage(info, pack.copy(fileMd5 = "0"), callback)
        waitUntil { error != null }
    }

    @Test
    fun serverErrorCodeGivesItsTitleAndMessage() {
        // extra adds an errcode to app.json. The info request then fails, and the store passes
        // that code to onError as the message string.
        writeApplet("app3", "1.0.0", 1, ""","errcode":"FS_APP_PAY_EXPIRE"""")
        var code: String? = null
        store.requestAppletInfo("app3", "release", null, null, object : FinCallback<FinApplet> {
            override fun onSuccess(result: FinApplet) {}
            override fun onError(status: Int, error: String?) { code = error }
            override fun onProgress(status: Int, info: String?) {}
        })
        waitUntil { code != null }

        assertEquals("FS_APP_PAY_EXPIRE", code)
        // getStartError maps a known code to its own title and message resources. An unknown code
        // such as "SOMETHING_ELSE" gets the service exception title.
        val error = store.getStartError(app, code!!)
        assertEquals(app.getString(R.string.fin_applet_applet_pay_expire_title), error.title)
        assertEquals(app.getString(R.string.fin_applet_applet_pay_expire_message), error.message)
        assertEquals(
            app.getString(R.string.fin_applet_service_exception_title),
            store.getStartError(app, "SOMETHING_ELSE").title
        )
    }

    @Test
    fun reportEventReachesTheReportEndpoint() {
        // server.apiServer is among the arguments, and the report is seen on this server; it is
        // sent asynchronously, hence the wait.
        eventRecorder.recordStartFail(
            "app1", "1.0.0", 1, false, "1.2.0", "g1", server.apiServer, "start failed", System.currentTimeMillis()
        )

        waitUntil { server.getReports().isNotEmpty() }
        assertTrue(server.getReports().first().contains("start_fail"))
        // A data-report config request is also made. Only its presence is checked, not its order.
        assertNotNull(server.getRequests().firstOrNull { it.endsWith("runtime/data-report/config") })
    }

    @Test
    fun developmentAppletScreenGetsItsInfo() {
        // codeId c1 is added so that the development start by code finds app1.
        writeApplet("app1", "1.0.0", 1, ""","codeId":"c1"""")

        val screen = openScreen { store.startAppletByCode(app, "app1", "c1", "development", "", null, null) }

        // The title is app.json's name, so it shows only once the fetched info has reached the
        // screen.
        waitUntil { screen.mFinAppInfo.appTitle == "Applet app1" }
        assertEquals("app1", screen.mFinAppInfo.appId)
        assertEquals("c1", screen.mFinAppInfo.codeId)
    }

    @Test
    fun oneUnzipEndsInOneSuccess() {
        var info: FrameworkInfo? = null
        // The first fetch unzips the framework and reports its info, which gives the directory
        // used below.
        store.frameworkManager.getFramework("app1", "release", "g1", { info = it }, {})
        waitUntil { info != null }
        val script = File(getFrameworkDirByName(app, store.storeConfig.storeName, info!!.version), "script/b.js")
        // Deleting one script makes its reappearance the sign that the second unzip has written
        // its files.
        script.delete()
        var successes = 0

        store.frameworkManager.unzipFramework(info!!, object : FrameworkManager.UnzipCallback {
            override fun onSuccess(frameworkInfo: FrameworkInfo) { successes++ }
            override fun onFailure(message: String) {}
        })
        // the main thread stays busy while the unzip ends and its progress ticks queue on it
        val end = System.currentTimeMillis() + 20000
        // The main looper is not drained in this loop, so success callbacks and progress ticks
        // pile up. The single idle afterwards runs them all at once, and the assert requires
        // exactly one onSuccess from them.
        while (!script.exists() && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(1, successes)
    }

    @Test
    fun appletPathsHoldTheUnzippedSource() {
        openScreen { store.startAppletWithInfo(app, "app1", "release", null, null, null, null) }

        // The source path must hold the unzipped applet, which is checked through the service.html
        // that writeApplet wrote.
        waitUntil { FinAppClient.appletApiManager.getAppletSourcePath(app, "app1")?.let { File(it, "service.html").exists() } == true }
    }

    @Test
    fun apmReportFromTheAppletReachesTheReportEndpoint() {
        val screen = openScreen { store.startAppletWithInfo(app, "app1", "release", null, null, null, null) }
        // A non-null mPageManager is taken as the screen having loaded the applet before the
        // handler is called.
        waitUntil { screen.mPageManager != null }

        val params = JSONObject().put("eventType", "apm_monitor").put("eventName", "first paint").put("payload", JSONObject().put("ms", 12))
        // Invoked as the applet's script would call it, with callback id "1".
        screen.serviceWebView().jsCore().invokeHandler("reportApmMonitor", params.toString(), "1")

        // The report has to carry the event name and the payload JSON as given.
        waitUntil { server.getReports().any { it.contains("first paint") && it.contains("\"ms\":12") } }
    }

    @Test
    fun subpackageLoadsByPagePath() {
        // An independent package named sub with one page; __subPackageConfig.json below lists that
        // page's file as its link.
        writeApplet("app2", "2.0.0", 1, ""","packages":[{"name":"sub","pages":["sub/pages/index"],"independent":true}]""")
        File(root, "applets/app2/packages/sub/pages").mkdirs()
        File(root, "applets/app2/packages/sub/pages/index.js").writeText("page")
        File(root, "applets/app2/packages/sub/__subPackageConfig.json").writeText("""{"links":["sub/pages/index.js"]}""")
        val screen = openScreen { store.startAppletWithInfo(app, "app2", "release", null, null, null, null) }
        waitUntil { screen.mPageManager != null }
        var loaded: List<Package>? = null

        // The lookup uses the page path with .html, while the package lists "sub/pages/index"; the
        // manager still resolves it to package sub.
        FinAppState.packageManager.getPackages("sub/pages/index.html", object : FinCallback<List<Package>> {
            override fun onSuccess(result: List<Package>) { loaded = result }
            override fun onError(code: Int, error: String?) { throw AssertionError(error) }
            override fun onProgress(status: Int, info: String?) {}
        })

        waitUntil { loaded != null }
        assertEquals("sub", loaded!!.single().name)
        assertTrue(FinAppState.packageManager.isPackageReady("sub"))
    }
}
