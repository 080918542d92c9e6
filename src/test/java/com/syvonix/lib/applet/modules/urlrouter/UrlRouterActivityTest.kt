/*
 * Checks how applet links are routed: which activity resolves the router scheme, how
 * UrlRouterActivity waits for SDK init, and what AppletRouter.openApplet does with good and bad
 * links. url is the scheme string plus "applet/appid/abc" with a path and an encoded query, where
 * a%3D1 decodes to a=1. initSdk initialises FinAppClient with a key the licence check refuses, so
 * each test shows how far a start gets before that check stops it.
 */
package com.syvonix.lib.applet.modules.urlrouter

import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.router.AppletRouter
import com.google.gson.JsonParser
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UrlRouterActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the scheme string resource is read from the test application on each use.
     */
    private val url get() = app.getString(R.string.fin_applet_router_url_scheme) + "applet/appid/abc?path=pages/index&query=a%3D1"

    /** The host's init with a key the licence check refuses (no key passes it). */
    private fun initSdk() {
        FinAppClient.init(app, FinAppConfig.Builder()
            .setSdkKey("not-a-licence")
            .setSdkSecret("secret")
            .setApiUrl("http://localhost")
            .setApiPrefix("/api/v1/mop/")
            .build(), null)
    }

    @Test
    fun routerLinkWaitsForSdkInitAndStopsAtTheLicenceCheck() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        // resolveActivity proves the manifest maps a browsable VIEW of this scheme to
        // UrlRouterActivity.
        val resolved = app.packageManager.resolveActivity(view, 0)!!
        assertEquals(UrlRouterActivity::class.java.name, resolved.activityInfo.name)

        val activity = Robolectric.buildActivity(UrlRouterActivity::class.java, view).setup().get()
        // Init comes only after the activity is up, so the activity must still be waiting when
        // init happens. Idling the looper lets it react.
        initSdk()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        // With the licence refused, the router finishes and starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun routerLinkWithoutSdkInitGivesUpAfterThreeSeconds() {
        val view = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        val activity = Robolectric.buildActivity(UrlRouterActivity::class.java, view).setup().get()
        // idleFor advances the looper clock by three seconds without real waiting. By then the
        // router has given up, finished and shown a toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(activity.isFinishing)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("SDK未初始化"))
    }

    @Test
    fun openAppletAsksTheSdkToStartThatApplet() {
        initSdk()
        AppletRouter(app).openApplet(url)

        // the licence check refuses the start: the applet screen opens only to show the failure
        val started = shadowOf(app).nextStartedActivity
        // The check uses startsWith rather than equals: the started class name only begins with
        // FinAppHomeActivity's name, as the nested AppHome0 does.
        assertTrue(started.component!!.className.startsWith(FinAppHomeActivity::class.java.name))
        // finAppInfo is a JSON string extra. Its appId is the path segment after "appid/", here
        // "abc".
        val info = JsonParser.parseString(started.getStringExtra("finAppInfo")).asJsonObject
        assertEquals("abc", info["appId"].asString)
    }

    @Test
    fun openAppletIgnoresOtherUrls() {
        initSdk()
        val router = AppletRouter(app)
        // Three rejected forms follow: a different scheme, an empty app id before the query, and a
        // first segment other than "applet".
        router.openApplet("https://example.com/applet/appid/abc")
        router.openApplet(app.getString(R.string.fin_applet_router_url_scheme) + "applet/appid/?k=v")
        router.openApplet(app.getString(R.string.fin_applet_router_url_scheme) + "other/appid/abc")
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
