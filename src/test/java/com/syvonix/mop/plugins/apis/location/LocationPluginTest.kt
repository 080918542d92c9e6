/*
 * Tests the location plugin's getLocation, chooseLocation and openLocation from an applet home
 * with location permissions granted. getLocation answers from a fix injected through the shadowed
 * LocationManager. chooseLocation and openLocation start LocationActivity, and the picker's result
 * is handed back to home with receiveResult. waitFor idles the main looper until work from other
 * threads lands. tearDown ends the APIs of this launch and resets the shared process callback.
 */
package com.syvonix.mop.plugins.apis.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.api.AppletHome
import app.api.AppletHome.answer
import app.api.AppletHome.invoke
import com.amap.api.maps.MapView
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.mop.plugins.R
import com.syvonix.mop.plugins.modules.location.amap.LocationActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LocationPluginTest {

    private val app = RuntimeEnvironment.getApplication()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private lateinit var home: FinAppHomeActivity

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        AppletHome.registerPlugins()
        home = AppletHome.launch()
    }

    @After
    fun tearDown() {
        // Ends this launch's APIs before the shared callback is cleared.
        home.mAppLoadManager.apisManager.onDestroy()
        FinAppProcessClient.callback = null
    }

    /** Runs the main looper until the condition holds (the searches and fixes come from other threads). */
    private fun waitFor(condition: () -> Boolean) {
        // Waits up to 5000 ms of uptime in 20 ms steps. The final assert fails the test if the
        // condition never held.
        val end = SystemClock.uptimeMillis() + 5000
        while (!condition() && SystemClock.uptimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    @Test
    fun getLocationAnswersTheFixInGcj02() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        home.invoke("getLocation", JSONObject().put("type", "gcj02"))
        // The fix is delivered to listeners registered on the GPS provider after getLocation asked
        // for it.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.9087
            longitude = 116.3975
            accuracy = 5f
        })
        waitFor { home.answer(1) != null }

        val json = home.answer(1)!!
        assertTrue(json.getString("errMsg").startsWith("getLocation:ok"))
        // Asked for gcj02, the answer is shifted from the fix: 39.9087 becomes about 39.9101 and
        // 116.3975 about 116.4037, checked to within 1e-4.
        assertEquals(39.91010, json.getDouble("latitude"), 1e-4)
        assertEquals(116.40374, json.getDouble("longitude"), 1e-4)
        // Accuracy passes through unchanged.
        assertEquals(5.0, json.getDouble("accuracy"), 1e-6)
    }

    @Test
    fun getLocationWithLocationServicesOffFailsWithATip() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        // With both providers off, the answer comes at once. Comparing by toString requires errMsg
        // to be its only key.
        val json = home.invoke("getLocation")!!

        assertEquals(JSONObject().put("errMsg", "getLocation:fail").toString(), json.toString())
        assertEquals(app.getString(R.string.fin_mop_plugins_open_location_service_tip), ShadowToast.getTextOfLatestToast())
    }

    /** chooseLocation opens the picker; its result comes back as FinAppHomeActivity hands it on. */
    private fun openPicker(): Pair<LocationActivity, Intent> {
        // Null: no answer exists until the picker's result is handed back.
        assertNull(home.invoke("chooseLocation"))
        val started = shadowOf(home).nextStartedActivityForResult
        assertEquals(LocationActivity::class.java.name, started.intent.component!!.className)
        return Robolectric.buildActivity(LocationActivity::class.java, started.intent).setup().get() to started.intent
    }

    @Test
    fun chooseLocationReturnsThePickedPlace() {
        val (picker, request) = openPicker()
        val search = picker.findViewById<AutoCompleteTextView>(R.id.etSearch)
        search.setText("故宫")
        // The search action starts the query. Results arrive from another thread, hence waitFor on
        // the list adapter's count.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val list = picker.findViewById<RecyclerView>(R.id.search_list)
        waitFor { (list.adapter?.itemCount ?: 0) > 0 }

        // "complete" finishes the picker with a result, before any item has been tapped.
        shadowOf(picker).clickMenuItem(R.id.complete)
        assertTrue(picker.isFinishing)
        shadowOf(home).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        val json = home.answer(1)!!
        assertEquals("chooseLocation:ok", json.getString("errMsg"))
        assertEquals("故宫博物院", json.getString("name"))
        assertEquals("北京市东城区景山前街4号", json.getString("address"))
        assertEquals(39.916345, json.getDouble("latitude"), 1e-6)
        assertEquals(116.397155, json.getDouble("longitude"), 1e-6)
    }

    @Test
    fun chooseLocationCancelledFails() {
        val (picker, request) = openPicker()
        picker.onBackPressed()
        // Back sets RESULT_CANCELED. Home then answers with errMsg "chooseLocation:fail" and
        // nothing else.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).resultCode)
        shadowOf(home).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)

        assertEquals(JSONObject().put("errMsg", "chooseLocation:fail").toString(), home.answer(1)!!.toString())
    }

    @Test
    fun openLocationShowsThePlace() {
        val params = JSONObject().put("name", "故宫博物院").put("address", "北京市东城区景山前街4号")
            .put("latitude", 39.916345).put("longitude", 116.397155)
        // openLocation answers "ok" at once and starts the viewer with a plain start, not for a
        // result.
        assertEquals("openLocation:ok", home.invoke("openLocation", params)!!.getString("errMsg"))
        val viewer = Robolectric.buildActivity(LocationActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.viewer_loc).visibility)
        assertEquals("故宫博物院", viewer.findViewById<TextView>(R.id.name).text.toString())
        assertEquals("北京市东城区景山前街4号", viewer.findViewById<TextView>(R.id.address).text.toString())
        // The map camera is centred on the longitude that was passed in.
        assertEquals(116.397155, viewer.findViewById<MapView>(R.id.mapView).map.cameraPosition.target.longitude, 1e-6)
        shadowOf(viewer).clickMenuItem(R.id.complete)
        // In viewer mode "complete" leaves the screen open, unlike in the picker.
        assertFalse(viewer.isFinishing)
    }
}
