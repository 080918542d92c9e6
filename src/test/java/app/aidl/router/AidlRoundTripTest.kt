/*
 * Checks the AIDL link between the host and an applet's activity under Robolectric. open binds
 * FinAppAIDLService through the router and makes Robolectric hand its binder to any bindService
 * for that action. It then starts FinAppBaseActivity with the config and app info as Gson JSON,
 * and idling the main looper lets the connection callbacks run. The tests push applet info to the
 * activity, record the host's lifecycle callbacks, close an applet whose binding fails, and route
 * a call from the applet to the host's handler.
 */
package app.aidl.router

import android.content.ComponentName
import android.content.Intent
import app.api.AppletHome
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AidlRoundTripTest {
    private val storeConfig = FinStoreConfig("key", "secret", "http://127.0.0.1:9", "", "/api/v1/mop", "", "MD5")
    private val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).build()
    /**
     * The first test changes this same object and sends it again, so the update is measured
     * against what open sent.
     */
    private val info = FinAppInfo().apply { appId = "a1"; appType = "release"; appTitle = "first"; finStoreConfig = storeConfig }

    /** Binds the AIDL service as FinAppInitializer does, behind the licence gate, and opens the applet's activity. */
    private fun open(): ActivityController<FinAppBaseActivity> {
        val app = RuntimeEnvironment.getApplication()
        FinAppClient.init(app, config, null)
        // The bind intent names this package and the action the service is bound with.
        val action = Intent().setPackage(app.packageName).setAction("${app.packageName}.action.APP_AIDL_SERVER")
        val binder = Robolectric.setupService(FinAppAIDLService::class.java).onBind(action)
        // Makes bindService for this intent connect straight to binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(action, ComponentName(app, FinAppAIDLService::class.java), binder)
        FinAppAidlRouter.bindAidlService(app)

        val intent = Intent(app, FinAppBaseActivity::class.java)
            .putExtra("finAppConfig", Gson().toJson(config))
            .putExtra("finAppInfo", Gson().toJson(info))
        val activity = Robolectric.buildActivity(FinAppBaseActivity::class.java, intent).setup()
        // Runs the posted connection and lifecycle work before the test looks.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun appletRegistersAndReceivesTheAppletInfo() {
        val activity = open().get()
        info.appTitle = "second"
        // Only the title differs from what the activity was opened with, so a match shows the
        // router reached the registered applet.
        FinAppAidlRouter.notifyAppletInfoSuccessById("a1", Gson().toJson(info), true, false)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("second", activity.mFinAppInfo.appTitle)
    }

    @Test
    fun theHostHearsTheAppletsLifecycle() {
        val calls = mutableListOf<String>()
        FinAppClient.appletApiManager.setAppletLifecycleCallback(object : IAppletLifecycleCallback {
            override fun onCreate(appId: String) { calls += "create $appId" }
            override fun onStart(appId: String) { calls += "start $appId" }
            override fun onResume(appId: String) { calls += "resume $appId" }
            override fun onPause(appId: String) { calls += "pause $appId" }
            override fun onStop(appId: String) { calls += "stop $appId" }
            override fun onDestroy(appId: String) { calls += "destroy $appId" }
        })
        // The activity is paused and stopped but not destroyed, so no destroy entry is expected.
        open().pause().stop()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(listOf("create a1", "start a1", "resume a1", "pause a1", "stop a1"), calls)
    }

    @Test
    fun anAppletClosedBeforeTheServiceConnectsIsDestroyed() {
        val app = RuntimeEnvironment.getApplication()
        FinAppClient.init(app, config, null)
        // Every bindService for this action fails, so the activity never gets the service.
        shadowOf(app).declareActionUnbindable("${app.packageName}.action.APP_AIDL_SERVER")
        val intent = Intent(app, FinAppBaseActivity::class.java)
            .putExtra("finAppConfig", Gson().toJson(config))
            .putExtra("finAppInfo", Gson().toJson(info))
        // Destruction must still complete although no connection was made.
        assertTrue(Robolectric.buildActivity(FinAppBaseActivity::class.java, intent).setup().destroy().get().isDestroyed)
    }

    @Test
    fun theAppletsCallReachesTheHostsHandlerWithItsParams() {
        val calls = mutableListOf<String>()
        FinAppClient.appletApiManager.setAppletProcessCallHandler { appId, method, params, callback ->
            calls += "$appId $method $params"
            callback.onSuccess("done")
        }
        // The applet is launched as a2, and the handler must receive that id rather than the a1
        // used elsewhere.
        AppletHome.launch("a2")
        var answer: String? = null
        FinAppProcessClient.appletProcessApiManager.callInMainProcess("getToken", "{\"k\":1}", object : FinCallback<String?> {
            override fun onSuccess(result: String?) { answer = result }
            override fun onError(code: Int, error: String?) {}
            override fun onProgress(status: Int, info: String?) {}
        })
        // Lets the call reach the host and the answer come back before the asserts.
        AppletHome.idle()
        assertEquals(listOf("a2 getToken {\"k\":1}"), calls)
        assertEquals("done", answer)
    }
}
