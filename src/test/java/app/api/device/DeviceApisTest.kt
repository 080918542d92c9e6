/*
 * Robolectric tests of the device apis. Each test launches an applet home through AppletHome and
 * calls an api the way the service page does. It then checks the answer, read from the service web
 * view's last evaluated script, against the window, the shadow system services or the dialog
 * shown. Because the answer is only the last script, a test that needs a later answer taps the
 * dialog, idles the main looper and then reads the answer by callback id.
 */
package app.api.device

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.os.Vibrator
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.api.AppletHome
import app.api.AppletHome.answer
import app.api.AppletHome.invoke
import app.api.AppletHome.invokeSync
import app.frame.ModalDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class DeviceApisTest {

    @Test
    fun getSystemInfoHoldsScreenWindowAndSystem() {
        val activity = AppletHome.launch()
        val info = activity.invoke("getSystemInfo")!!
        assertEquals("getSystemInfo:ok", info.getString("errMsg"))
        val metrics = activity.resources.displayMetrics
        // Screen sizes come back in dp, as pixels over density truncated: 1080 px at density 2.625
        // gives 411.
        assertEquals((metrics.widthPixels / metrics.density).toInt(), info.getInt("screenWidth"))
        assertEquals((metrics.heightPixels / metrics.density).toInt(), info.getInt("screenHeight"))
        assertTrue(info.getInt("windowHeight") in 1..info.getInt("screenHeight"))
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, info.getString("system"))

        // The sync api returns its JSON as invokeHandler's return value under callback id 0, and
        // its fields must match the async ones.
        val sync = JSONObject(activity.invokeSync("getSystemInfoSync"))
        assertEquals("getSystemInfoSync:ok", sync.getString("errMsg"))
        for (key in listOf("screenWidth", "screenHeight", "windowWidth", "windowHeight", "system")) {
            assertEquals(info.get(key), sync.get(key))
        }
        // a name no api answers fails through the same callback
        assertEquals("noSuchApi:fail", activity.invoke("noSuchApi")!!.getString("errMsg"))
    }

    @Test
    fun screenBrightnessIsSetOnTheWindowClampedAndReadFromTheSystem() {
        val activity = AppletHome.launch()
        assertEquals("setScreenBrightness:ok", activity.invoke("setScreenBrightness", JSONObject().put("value", 0.6))!!.getString("errMsg"))
        assertEquals(0.6f, activity.window.attributes.screenBrightness, 0.001f)
        // Values above 1 are clamped to full brightness on the window.
        activity.invoke("setScreenBrightness", JSONObject().put("value", 1.7))
        assertEquals(1f, activity.window.attributes.screenBrightness, 0.001f)

        Settings.System.putInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 204)
        // The read uses the system setting over its 0–255 range, so 204 / 255 = 0.8.
        assertEquals(0.8, activity.invoke("getScreenBrightness")!!.getDouble("value"), 0.001)
    }

    @Test
    fun setKeepScreenOnSetsAndClearsTheWindowFlag() {
        val activity = AppletHome.launch()
        val keepOn = android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        activity.invoke("setKeepScreenOn", JSONObject().put("keepScreenOn", true))
        // The flag is one bit of the window's flags, so it is checked through a mask.
        assertTrue(activity.window.attributes.flags and keepOn != 0)
        activity.invoke("setKeepScreenOn", JSONObject().put("keepScreenOn", false))
        assertEquals(0, activity.window.attributes.flags and keepOn)
    }

    @Test
    fun vibrateShortAndLongVibrateForTheirDurations() {
        // VIBRATE is granted at install (the manifest asks for it); Robolectric grants nothing by itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.VIBRATE)
        val activity = AppletHome.launch()
        val vibrator = shadowOf(RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        assertEquals("vibrateShort:ok", activity.invoke("vibrateShort", JSONObject().put("type", "heavy"))!!.getString("errMsg"))
        assertTrue(vibrator.isVibrating)
        // A heavy short vibration lasts 150 ms. The shadow vibrator keeps only the last duration,
        // so vibrateLong overwrites it with 400.
        assertEquals(150L, vibrator.milliseconds)
        activity.invoke("vibrateLong")
        assertEquals(400L, vibrator.milliseconds)
    }

    @Test
    fun vibrateWithoutThePermissionIsRefused() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.VIBRATE)
        val activity = AppletHome.launch()
        val result = activity.invoke("vibrateShort")!!
        // startsWith leaves room for detail after the reason.
        assertTrue(result.getString("errMsg").startsWith("vibrateShort:fail unauthorized"))
    }

    @Test
    fun showModalAnswersConfirmAndCancel() {
        val activity = AppletHome.launch()
        val params = JSONObject().put("title", "Title").put("content", "Text")
        // No answer yet, because showModal answers only when a button is tapped.
        assertNull(activity.invoke("showModal", params, 1))
        val dialog = ShadowDialog.getLatestDialog() as ModalDialog
        assertTrue(dialog.isShowing)
        assertEquals("Text", dialog.messageText.text.toString())
        // The right button confirms, and idling runs the posted answer so answer(1) finds it as
        // the last script.
        dialog.rightButton.performClick()
        AppletHome.idle()
        assertFalse(dialog.isShowing)
        assertEquals(true, activity.answer(1)!!.getBoolean("confirm"))

        activity.invoke("showModal", params, 2)
        dialog.leftButton.performClick()
        AppletHome.idle()
        val cancel = activity.answer(2)!!
        assertEquals(true, cancel.getBoolean("cancel"))
        // Cancel still reports errMsg ok, unlike the action sheet's cancel.
        assertEquals("showModal:ok", cancel.getString("errMsg"))
    }

    @Test
    fun showModalWithoutCancelHidesTheCancelButton() {
        val activity = AppletHome.launch()
        activity.invoke("showModal", JSONObject().put("content", "Text").put("showCancel", false))
        val dialog = ShadowDialog.getLatestDialog() as ModalDialog
        // Without cancel, the divider next to it is hidden as well, leaving the confirm button
        // alone.
        assertEquals(View.GONE, dialog.leftButton.visibility)
        assertEquals(View.GONE, dialog.dividerImage.visibility)
        assertEquals(View.VISIBLE, dialog.rightButton.visibility)
    }

    @Test
    fun showActionSheetAnswersTheTappedIndexOrCancel() {
        val activity = AppletHome.launch()
        val params = JSONObject().put("itemList", JSONArray().put("A").put("B"))
        activity.invoke("showActionSheet", params, 1)
        rowOf(ShadowDialog.getLatestDialog(), "B").performClick()
        AppletHome.idle()
        // tapIndex is zero-based, so B, the second item, gives 1.
        assertEquals(1, activity.answer(1)!!.getInt("tapIndex"))

        activity.invoke("showActionSheet", params, 2)
        val sheet = ShadowDialog.getLatestDialog()
        rowOf(sheet, activity.getString(com.syvonix.lib.applet.R.string.fin_applet_cancel)).performClick()
        AppletHome.idle()
        // Tapping the cancel row answers with a cancel errMsg instead of a tapIndex.
        assertEquals("showActionSheet:cancel", activity.answer(2)!!.getString("errMsg"))
    }

    /**
     * Searches the dialog's window depth-first for the first TextView with exactly this text; the
     * !! fails the test when there is none.
     */
    private fun rowOf(dialog: Dialog, text: String): View {
        fun find(view: View): View? {
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        return find(dialog.window!!.decorView)!!
    }

    @Test
    fun getSuperviseInfoAnswersTheDeviceAndAppInfo() {
        val activity = AppletHome.launch()
        // This api answers later, after the main looper has gone idle, so invoke sees nothing. The
        // loop polls up to 50 times, 20 ms apart (about a second), idling the main looper each
        // time so the posted answer is evaluated.
        assertNull(activity.invoke("getSuperviseInfo"))
        var info: JSONObject? = null
        for (i in 0 until 50) {
            Thread.sleep(20)
            AppletHome.idle()
            info = activity.answer(1)
            if (info != null) break
        }
        assertEquals("getSuperviseInfo:ok", info!!.getString("errMsg"))
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, info.getString("systemVersion"))
        assertEquals(activity.applicationInfo.loadLabel(activity.packageManager).toString(), info.getString("appName"))
        assertTrue(info.getString("udid").isNotEmpty())
    }
}
