package app.aidl.router

import android.content.ComponentName
import android.content.Intent
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppBaseActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AidlRoundTripTest {
    @Test
    fun appletRegistersAndReceivesTheAppletInfo() {
        val app = RuntimeEnvironment.getApplication()
        val storeConfig = FinStoreConfig("key", "secret", "http://127.0.0.1:9", "", "/api/v1/mop", "", "MD5")
        val config = FinAppConfig.Builder().setFinStoreConfigs(listOf(storeConfig)).build()
        FinAppClient.init(app, config, null)
        // Behind the licence gate: the AIDL service as FinAppInitializer binds it.
        val action = Intent().setPackage(app.packageName).setAction("${app.packageName}.action.APP_AIDL_SERVER")
        val binder = Robolectric.setupService(FinAppAIDLService::class.java).onBind(action)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(action, ComponentName(app, FinAppAIDLService::class.java), binder)
        FinAppAidlRouter.bindAidlService(app)

        val info = FinAppInfo().apply { appId = "a1"; appType = "release"; appTitle = "first"; finStoreConfig = storeConfig }
        val intent = Intent(app, FinAppBaseActivity::class.java)
            .putExtra("finAppConfig", Gson().toJson(config))
            .putExtra("finAppInfo", Gson().toJson(info))
        val activity = Robolectric.buildActivity(FinAppBaseActivity::class.java, intent).setup().get()
        shadowOf(android.os.Looper.getMainLooper()).idle()

        info.appTitle = "second"
        FinAppAidlRouter.notifyAppletInfoSuccessById("a1", Gson().toJson(info), true, false)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals("second", activity.mFinAppInfo.appTitle)
    }
}
