/*
 * Sets up the application, with steps that depend on which process is running. Every process
 * initialises the utility library and installs the crash handler. Only the main process registers
 * the WeChat app id with the fluwx handler and starts Baidu statistics. A process whose name
 * contains ":FinApp" gives the applet client its extension APIs. It also listens for "<process
 * name>.showBottomSheet", which opens the share sheet on the top activity.
 * MainActivity.showBotomSheetModel sends that broadcast, so the two action strings must stay the
 * same.
 */
package com.syvonix.finosprite

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.core.content.ContextCompat
import com.baidu.mobstat.StatService
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ProcessUtils
import com.blankj.utilcode.util.Utils
import com.syvonix.finosprite.utils.CrashHandler
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.mop.plugins.client.FinPluginClient
import io.flutter.app.FlutterApplication

class App : FlutterApplication() {
    private val SUFFIX = ":FinApp"
    private val TAG = "App"

    private fun isFinAppProcess(processName: String?): Boolean {
        // This is a substring test, not an end-of-name test. A null process name counts as not a
        // FinApp process.
        return processName != null && processName.contains(SUFFIX)
    }

    override fun onCreate() {
        super.onCreate()
        // This runs before the ProcessUtils and ActivityUtils calls below, because those utilities
        // need the library to be initialised first.
        Utils.init(this)
        CrashHandler.getInstance().install(applicationContext)
        // Only runs in the main process; the WeChat registration and Baidu statistics stay off
        // otherwise.
        if (ProcessUtils.isMainProcess()) {
            // register the app with the fluwx WeChat handler via reflection
            try {
                // Looking the handler up by name means there is no compile-time link to fluwx. A
                // missing class or method is thrown here and caught below.
                val wxApiHandler =
                    Class.forName("com.jarvan.fluwx.handlers.WXAPiHandler")
                val INSTANCE = wxApiHandler.getField("INSTANCE")
                // INSTANCE is a static field, so it is read with a null receiver.
                val wxApiHandlerInstance = INSTANCE[null]
                val registerByAndroid = wxApiHandler.getMethod(
                    "registerByAndroid",
                    String::class.java,
                    Context::class.java
                )
                registerByAndroid.isAccessible = true
                registerByAndroid.invoke(
                    wxApiHandlerInstance,
                    FINO_EXTRA_WECHAT_APPID,
                    applicationContext
                )
            } catch (e: Throwable) {
                // Any failure during the reflective registration is only printed, and startup
                // carries on.
                e.printStackTrace()
            }

            //百度统计
            StatService.setAuthorizedState(this, false)
            StatService.autoTrace(this, true, false)
            StatService.start(this)
        }

        // only the FinApp applet process registers the extension apis and the bottom sheet receiver
        if (isFinAppProcess(ProcessUtils.getCurrentProcessName())) {
            // Each applet activity gets the plugin manager's APIs for that activity. No extra web
            // APIs are registered.
            FinAppProcessClient.callback = object : FinAppProcessClient.Callback {
                override fun getRegisterExtensionApis(activity: Activity): List<IApi>? {
                    return FinPluginClient.getPluginManager().getPlugins(activity)
                }

                override fun getRegisterExtensionWebApis(activity: Activity): List<IApi>? {
                    return null
                }
            }

            // The action name is tied to this process's name, so each applet process reacts only
            // to broadcasts aimed at it.
            val action = "${ProcessUtils.getCurrentProcessName()}.showBottomSheet"
            Log.e(TAG, "action:" + action)
            val intentFilter = IntentFilter(action)
            // Because the receiver is not exported, broadcasts from other apps do not reach it.
            ContextCompat.registerReceiver(this, object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    BottomSheetModel.showBottomSheet(ActivityUtils.getTopActivity())
                }

            }, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }
}
