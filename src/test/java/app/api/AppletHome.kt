package app.api

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import app.applet.load.FinAppState
import app.page.view.htmlweb.JsInterface
import com.google.gson.Gson
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.remote.ExtensionApiService
import com.syvonix.lib.applet.remote.ExtensionWebApiService
import com.syvonix.mop.plugins.client.FinPluginClient
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Opens an applet's home activity with its main-process services bound in-process, and plays the
 * applet's service page: it calls the service web view's JS interface (JsInterface.invokeHandler) and reads the
 * answer the bridge sends back.
 */
object AppletHome {

    /** Binds the main process's services (the AIDL server, the extension api services) in-process. */
    fun bindServices() {
        val app = RuntimeEnvironment.getApplication()
        // The binder is registered for the AIDL server action intent, so any bindService with that
        // intent receives it.
        val aidl = Robolectric.buildService(FinAppAIDLService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent().setPackage(app.packageName).setAction(app.packageName + ".action.APP_AIDL_SERVER"),
            ComponentName(app, FinAppAIDLService::class.java), aidl.onBind(null))
        // The extension services are bound by explicit class intents, so each binder is registered
        // for Intent(app, cls).
        for (cls in listOf(ExtensionApiService::class.java, ExtensionWebApiService::class.java)) {
            val service = Robolectric.buildService(cls).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(app, cls), ComponentName(app, cls), service.onBind(Intent(app, cls)))
        }
    }

    /** As App does in the applet process: the plugins are the extension apis ApiManager registers. */
    fun registerPlugins() {
        FinAppProcessClient.callback = object : FinAppProcessClient.Callback {
            override fun getRegisterExtensionApis(activity: Activity) = FinPluginClient.getPluginManager().getPlugins(activity)
            override fun getRegisterExtensionWebApis(activity: Activity): List<IApi>? = null
        }
    }

    fun launch(appId: String = "app1", finStoreApp: String? = null): FinAppHomeActivity {
        val app = RuntimeEnvironment.getApplication()
        bindServices()
        val config = FinAppConfig.Builder().build()
        // FinAppTrace reads FinAppState.finAppConfig before FinAppBaseActivity.onCreate sets it.
        FinAppState.finAppConfig = config
        val info = FinAppInfo()
        info.appId = appId
        info.appType = "release"
        info.appTitle = "Demo"
        info.appAvatar = "https://avatar.example/demo.png"
        info.frameworkVersion = "1.0.0"
        // When finStoreApp is null, the info map is left as FinAppInfo sets it.
        finStoreApp?.let { info.info = mapOf("finStoreApp" to it) }
        info.finStoreConfig = FinStoreConfig("key", "secret", "http://127.0.0.1:1", "", "api", "", "MD5")
        val intent = Intent(app, FinAppHomeActivity.AppHome0::class.java)
            .putExtra(FinAppBaseActivity.EXTRA_FIN_APP_CONFIG, Gson().toJson(config))
            .putExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO, Gson().toJson(info))
            .putExtra(FinAppBaseActivity.EXTRA_HAS_DOWNLOADED_APPLET, true)
        val activity = Robolectric.buildActivity(FinAppHomeActivity.AppHome0::class.java, intent).setup().get()
        // Work queued during setup runs before the activity is returned.
        idle()
        return activity
    }

    /**
     * This runs every main-looper task that is due now. Delayed tasks stay queued.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The JS interface (FinJSCore) that a web view of the applet gives its page's script. */
    fun WebView.jsCore() = shadowOf(this).getJavascriptInterface(FinWebView.JS_INTERFACE_NAME) as JsInterface

    /**
     * This takes the first WebView child of the app service view and throws if there is none.
     */
    fun FinAppHomeActivity.serviceWebView(): WebView {
        val service = mAppLoadManager.appService
        return (0 until service.childCount).map { service.getChildAt(it) }.first { it is WebView } as WebView
    }

    /** The service page publishes the applet's start config, so the screen opens its start page. */
    fun FinAppHomeActivity.serviceStart(config: JSONObject = JSONObject().put("root", "pages/index")) {
        serviceWebView().jsCore().publishHandler("custom_event_serviceStart", config.toString(), "[]")
        idle()
    }

    /**
     * Calls an api through the service bridge, as the service page does, and returns its answer.
     */
    fun FinAppHomeActivity.invoke(event: String, params: JSONObject = JSONObject(), callbackId: Int = 1): JSONObject? {
        // Async answers arrive as evaluated script, so the looper is idled before the last script
        // is read.
        serviceWebView().jsCore().invokeHandler(event, params.toString(), callbackId.toString())
        idle()
        return answer(callbackId)
    }

    /**
     * The last answer the service bridge sent to the service page, if it was for this callback id.
     */
    fun FinAppHomeActivity.answer(callbackId: Int): JSONObject? {
        // Only the last evaluated script is seen, so an answer is missed if another script ran
        // after it.
        val js = shadowOf(serviceWebView()).lastEvaluatedJavascript ?: return null
        val prefix = "invokeCallbackHandler($callbackId,"
        if (!js.contains(prefix)) return null
        // This takes the text between the prefix and the last ")". For
        // invokeCallbackHandler(1,{"a":1}) it yields {"a":1}.
        return JSONObject(js.substring(js.indexOf(prefix) + prefix.length, js.lastIndexOf(')')))
    }

    /**
     * This passes callback id 0 and returns invokeHandler's own string instead of waiting for a
     * callback.
     */
    fun FinAppHomeActivity.invokeSync(event: String, params: JSONObject = JSONObject()): String =
        serviceWebView().jsCore().invokeHandler(event, params.toString(), "0")
}
