/*
 * Exercises App in two roles in one JVM. In the first, startAppletProcess makes onCreate see a
 * running process named packageName:FinApp0 with this pid, so App starts as the applet process. In
 * the second, App is the main process whose Flutter channel opens the share sheet. result gathers
 * the MethodChannelPlugin's replies in order: the success value, the error code, or null for not
 * implemented.
 */
package com.syvonix.finosprite

import android.app.ActivityManager
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.view.View
import app.aidl.router.FinAppProcess
import app.aidl.router.FinAppProcessPool
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.syvonix.finosprite.plugins.MethodChannelPlugin
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication() as App
    private val appletProcessName = "${app.packageName}:FinApp0"
    private val replies = ArrayList<Any?>()
    /**
     * error keeps only the code, so replies compare as plain strings such as "-1".
     */
    private val result = object : MethodChannel.Result {
        override fun success(result: Any?) {
            replies.add(result)
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            replies.add(errorCode)
        }

        override fun notImplemented() {
            replies.add(null)
        }
    }

    /**
     * App starts again as the applet process ":FinApp0" starts it (one JVM here, so the launcher's pid too).
     */
    private fun startAppletProcess() {
        val info = ActivityManager.RunningAppProcessInfo(appletProcessName, Process.myPid(), arrayOf(app.packageName))
        shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(info))
        app.onCreate()
    }

    @Test
    fun appletProcessRegistersThePluginApis() {
        startAppletProcess()
        val home = Robolectric.buildActivity(FinAppHomeActivity.AppHome0::class.java).get()
        // The callback is set by onCreate in the applet process. Its APIs are flattened into one
        // name list and checked for bluetooth, location and recorder entries.
        val apis = FinAppProcessClient.callback!!.getRegisterExtensionApis(home)!!.flatMap { it.apis().toList() }
        assertTrue(apis.containsAll(listOf("openBluetoothAdapter", "getLocation", "recorderManager")))
    }

    @Test
    fun wechatOnTheShareSheetEndsInDoShare() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor
        // Flutter initialises the SDK in the main process; the licence stand-in refuses the key.
        dart.handleMessageFromDart(MethodChannelPlugin.CHANNEL_NAME, MethodCall("init", mapOf("sdkKey" to "k")), result)
        // The refused init answers through error, so "-1" is the only reply.
        assertEquals("-1", replies.single())
        startAppletProcess()
        // As AppletServiceBinder.register does when the applet's activity registers over AIDL.
        FinAppProcessPool.addFinAppProcess(FinAppProcess(Process.myPid(), 1, "AppHome0", "a1", "release", "1.0", ""))

        dart.handleMessageFromDart(MethodChannelPlugin.CHANNEL_NAME, MethodCall("showBotomSheetModel", mapOf("appId" to "a1")), result)
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        assertTrue(sheet.isShowing)
        // Clicking the finoWechat entry and draining the looper must send exactly one call to
        // Dart, FINO_API_DO_SHARE.
        sheet.findViewById<View>(R.id.finoWechat)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(FINO_API_DO_SHARE, dart.sentToDart.single().method)
    }
}
