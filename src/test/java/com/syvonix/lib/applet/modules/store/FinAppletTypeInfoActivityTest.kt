/*
 * Checks the applet-type info screen, which opens knowing only the applet type and later receives
 * the applet info or an error. Each test starts the screen with startWithAppType and builds it
 * from the intent Robolectric recorded. It then feeds follow-up intents from startWithInfo or
 * startWithError, or an empty one, into that same instance through newIntent. The asserts cover
 * which of the info, loading and error views are visible and the text they carry.
 */
package com.syvonix.lib.applet.modules.store

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.Error
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class FinAppletTypeInfoActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /** The store opens the screen with the applet type first, then hands it the info or error. */
    private fun openTrialScreen(): ActivityController<FinAppletTypeInfoActivity> {
        // startWithAppType only records an intent on the application. buildActivity(...).setup()
        // turns that recorded intent into a created, resumed activity.
        FinAppletTypeInfoActivity.startWithAppType(app, "trial")
        return Robolectric.buildActivity(FinAppletTypeInfoActivity::class.java, shadowOf(app).nextStartedActivity).setup()
    }

    @Test
    fun showsTrialAppletInfo() {
        val controller = openTrialScreen()
        val activity = controller.get()
        // The button text already follows the "trial" type before any info has arrived.
        assertEquals("进入体验版", activity.findViewById<Button>(R.id.btnNext).text.toString())

        FinAppletTypeInfoActivity.startWithInfo(app, FinAppInfo().apply {
            appId = "a1"
            appType = "trial"
            appTitle = "Demo"
            appAvatar = ""
            appVersion = "1.0.2"
            createdBy = "dev"
            appVersionDescription = "first trial"
        })
        // newIntent delivers to the existing instance, so the screen updates in place. Idling the
        // looper runs the posted UI work before the asserts.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlAppletInfo).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlLoading).visibility)
        assertEquals("Demo", activity.findViewById<TextView>(R.id.tvName).text.toString())
        assertEquals("体验版", activity.findViewById<TextView>(R.id.tvType).text.toString())
        assertEquals("dev", activity.findViewById<TextView>(R.id.tvDeveloper).text.toString())
        assertEquals("1.0.2", activity.findViewById<TextView>(R.id.tvVersion).text.toString())
        assertEquals("first trial", activity.findViewById<TextView>(R.id.tvVersionDescription).text.toString())
    }

    @Test
    fun errorAndMissingInfoShowTheErrorView() {
        val controller = openTrialScreen()
        val activity = controller.get()

        FinAppletTypeInfoActivity.startWithError(app, Error("Start failed", "no network"))
        controller.newIntent(shadowOf(app).nextStartedActivity)
        // No idle here: the error views are already set when newIntent returns.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rlError).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rlAppletInfo).visibility)
        assertEquals("Start failed", activity.findViewById<TextView>(R.id.tvErrorTitle).text.toString())
        assertEquals("no network", activity.findViewById<TextView>(R.id.tvErrorMessage).text.toString())

        // an intent carrying neither error nor info
        controller.newIntent(Intent())
        // An intent carrying neither info nor error reuses the error view with a fallback title.
        assertEquals("小程序信息为空", activity.findViewById<TextView>(R.id.tvErrorTitle).text.toString())
    }
}
