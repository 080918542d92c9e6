package com.syvonix.mop.plugins.apis.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.webkit.ValueCallback
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothPluginTest {

    /** The applet's activity; the events it hands to the JS service are kept here. */
    class Home : FinAppHomeActivity() {
        val events = ArrayList<Pair<String?, JSONObject>>()

        override fun serviceSubscribeCallbackHandler(event: String?, params: String?, callbackId: Int, callback: ValueCallback<String>?) {
            events.add(event to JSONObject(params!!))
        }
    }

    /** Answers as ApiManager2's callback receives them. */
    class Answers : ICallback {
        val results = ArrayList<Pair<String, JSONObject?>>()
        val last get() = results.last()
        override fun onSuccess(data: JSONObject?) { results.add("success" to data) }
        override fun onFail(data: JSONObject?) { results.add("fail" to data) }
        override fun onFail() { results.add("fail" to null) }
        override fun onCancel(data: JSONObject?) { results.add("cancel" to data) }
        override fun onCancel() { results.add("cancel" to null) }
        override fun startActivity(intent: Intent?) {}
        override fun startActivityForResult(intent: Intent?, requestCode: Int) {}
    }

    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var home: Home
    private lateinit var plugin: BluetoothPlugin
    private val answers = Answers()

    @Before
    fun setUp() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(adapter).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        home = Robolectric.buildActivity(Home::class.java).get()
        plugin = BluetoothPlugin(home)
    }

    private fun call(name: String, params: JSONObject = JSONObject()): Pair<String, JSONObject?> {
        assertTrue(name, plugin.apis().contains(name))
        plugin.invoke(name, params, answers)
        shadowOf(Looper.getMainLooper()).idle()
        return answers.last
    }

    @Test
    fun openBluetoothAdapterThenStateIsAvailable() {
        assertEquals(0, call("openBluetoothAdapter").second!!.getInt("errCode"))
        val state = call("getBluetoothAdapterState").second!!
        assertTrue(state.getBoolean("available"))
        assertEquals(false, state.getBoolean("discovering"))
    }

    @Test
    fun callsBeforeOpeningOrWithTheAdapterOffFail() {
        assertEquals("fail" to 10000, call("getBluetoothDevices").let { it.first to it.second!!.getInt("errCode") })
        shadowOf(adapter).setEnabled(false)
        assertEquals("fail" to 10001, call("openBluetoothAdapter").let { it.first to it.second!!.getInt("errCode") })
    }

    @Test
    fun discoveryReportsFoundDevicesAndListsThem() {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Band")
        // The shadowed scanner hands the results it holds to each scan it starts.
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0L))
        call("openBluetoothAdapter")
        assertEquals("success", call("startBluetoothDevicesDiscovery").first)

        val found = home.events.last { it.first == "onBluetoothDeviceFound" }.second.getJSONArray("devices").getJSONObject(0)
        assertEquals("00:11:22:33:44:55", found.getString("deviceId"))
        assertEquals(-60, found.getInt("RSSI"))
        val listed = call("getBluetoothDevices").second!!.getJSONArray("devices").getJSONObject(0)
        assertEquals("Band", listed.getString("name"))
    }

    @Test
    fun bleConnectionReadsAndWritesThroughGatt() {
        val serviceId = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val characteristicId = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")
        val service = BluetoothGattService(serviceId, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(characteristicId,
            BluetoothGattCharacteristic.PROPERTY_READ or BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        val deviceId = "00:11:22:33:44:66"
        val device = JSONObject().put("deviceId", deviceId)
        call("openBluetoothAdapter")

        assertEquals("success", call("createBLEConnection", device).first)
        val gatt = shadowOf(adapter.getRemoteDevice(deviceId)).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(deviceId)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(home.events.last { it.first == "onBLEConnectionStateChange" }.second.getBoolean("connected"))

        val services = call("getBLEDeviceServices", device).second!!.getJSONArray("services")
        assertEquals(serviceId.toString(), services.getJSONObject(0).getString("uuid"))
        val characteristic = call("getBLEDeviceCharacteristics", JSONObject(device.toString()).put("serviceId", serviceId.toString()))
            .second!!.getJSONArray("characteristics").getJSONObject(0)
        assertEquals(characteristicId.toString(), characteristic.getString("uuid"))
        assertTrue(characteristic.getJSONObject("properties").getBoolean("write"))

        val target = JSONObject(device.toString()).put("serviceId", serviceId.toString()).put("characteristicId", characteristicId.toString())
        val value = byteArrayOf(1, 2, 3)
        assertEquals("success", call("writeBLECharacteristicValue",
            JSONObject(target.toString()).put("value", Base64.encodeToString(value, Base64.NO_WRAP))).first)
        assertArrayEquals(value, shadowOf(gatt).latestWrittenBytes)
        assertEquals("success", call("readBLECharacteristicValue", target).first)
    }

    @Test
    fun beaconDiscoveryStartsOnceAndStopsOnce() {
        call("openBluetoothAdapter")
        assertEquals("success", call("startBeaconDiscovery").first)
        assertTrue(home.events.last { it.first == "onBeaconServiceChange" }.second.getBoolean("discovering"))
        assertEquals(11003, call("startBeaconDiscovery").second!!.getInt("errCode"))
        assertEquals(0, call("getBeacons").second!!.getJSONArray("beacons").length())
        assertEquals("success", call("stopBeaconDiscovery").first)
        assertEquals(11004, call("stopBeaconDiscovery").second!!.getInt("errCode"))
    }
}
