/*
 * Drives the Bluetooth plugin's APIs from an applet home against Robolectric's shadowed adapter,
 * LE scanner and GATT. setUp turns the adapter on, grants location permissions, clears
 * Scripts.all, registers the plugins and launches home. call sends one API with a fresh callback
 * id and splits out its errMsg status. event parses the params of the last subscribeHandler script
 * sent for a named event. Most tests call openBluetoothAdapter first, because calls before it
 * fail. Discovery results, connection changes and characteristic values arrive as events, not in
 * the call's answer.
 */
package com.syvonix.mop.plugins.apis.device

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import android.util.Base64
import app.api.AppletHome
import app.api.AppletHome.invoke
import app.api.check.Scripts
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BluetoothPluginTest {


    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var home: FinAppHomeActivity
    /**
     * JUnit makes a new test instance for each test, so each test's first call gets id 1.
     */
    private var callbackId = 0

    @Before
    fun setUp() {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        // Both state and enabled are set; callsBeforeOpeningOrWithTheAdapterOffFail turns enabled
        // off again to see openBluetoothAdapter fail.
        shadowOf(adapter).setEnabled(true)
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Cleared so event() can only match scripts produced during the current test.
        Scripts.all.clear()
        AppletHome.registerPlugins()
        home = AppletHome.launch()
    }

    @After
    fun tearDown() {
        // Resets the process-wide callback so it cannot carry over into the next test.
        FinAppProcessClient.callback = null
    }

    /** Calls the api from the service page; gives the status of its errMsg ("ok", "fail") and the answer. */
    private fun call(name: String, params: JSONObject = JSONObject()): Pair<String, JSONObject> {
        // The !! makes an API that gives no immediate answer fail the test at once.
        val answer = home.invoke(name, params, ++callbackId)!!
        // "openBluetoothAdapter:ok" gives "ok"; an errMsg such as "name:fail reason" gives "fail".
        return answer.getString("errMsg").removePrefix("$name:").substringBefore(' ') to answer
    }

    /** The params of the last event of this name sent to the service page. */
    private fun event(name: String): JSONObject {
        val prefix = "javascript:ServiceJSBridge.subscribeHandler('$name',"
        // Removes the prefix and cuts at the last comma, dropping the final argument. What remains
        // is the event's JSON object.
        return JSONObject(Scripts.all.last { it.startsWith(prefix) }.removePrefix(prefix).substringBeforeLast(","))
    }

    @Test
    fun openBluetoothAdapterThenStateIsAvailable() {
        assertEquals(0, call("openBluetoothAdapter").second.getInt("errCode"))
        val state = call("getBluetoothAdapterState").second
        assertTrue(state.getBoolean("available"))
        assertEquals(false, state.getBoolean("discovering"))
    }

    @Test
    fun callsBeforeOpeningOrWithTheAdapterOffFail() {
        // Before openBluetoothAdapter, getBluetoothDevices fails with errCode 10000. Once the
        // adapter is disabled, opening it fails with 10001.
        assertEquals("fail" to 10000, call("getBluetoothDevices").let { it.first to it.second.getInt("errCode") })
        shadowOf(adapter).setEnabled(false)
        assertEquals("fail" to 10001, call("openBluetoothAdapter").let { it.first to it.second.getInt("errCode") })
    }

    @Test
    fun discoveryReportsFoundDevicesAndListsThem() {
        val device = adapter.getRemoteDevice("00:11:22:33:44:55")
        shadowOf(device).setName("Band")
        // The shadowed scanner hands the results it holds to each scan it starts.
        // its advertising carries maker 0x004C's data 01 02
        val record = ScanRecord.parseFromBytes(byteArrayOf(5, 0xFF.toByte(), 0x4C, 0, 1, 2))
        @Suppress("DEPRECATION")
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, record, -60, 0L))
        call("openBluetoothAdapter")
        assertEquals("ok", call("startBluetoothDevicesDiscovery").first)

        val found = event("onBluetoothDeviceFound").getJSONArray("devices").getJSONObject(0)
        assertEquals("00:11:22:33:44:55", found.getString("deviceId"))
        assertEquals(-60, found.getInt("RSSI"))
        // "AQI=" is the Base64 of 01 02, the manufacturer data without the company id.
        assertEquals("AQI=", found.getString("advertisData"))
        val listed = call("getBluetoothDevices").second.getJSONArray("devices").getJSONObject(0)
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

        assertEquals("ok", call("createBLEConnection", device).first)
        // single() requires createBLEConnection to have opened exactly one GATT for this device.
        val gatt = shadowOf(adapter.getRemoteDevice(deviceId)).bluetoothGatts.single()
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).notifyConnection(deviceId)
        // The connection callback is posted, so idling delivers it before the connection event is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(event("onBLEConnectionStateChange").getBoolean("connected"))

        val services = call("getBLEDeviceServices", device).second.getJSONArray("services")
        assertEquals(serviceId.toString(), services.getJSONObject(0).getString("uuid"))
        // JSONObject(device.toString()) parses a copy, so adding serviceId leaves device holding
        // only deviceId for later calls. target is copied the same way before value is added.
        val characteristic = call("getBLEDeviceCharacteristics", JSONObject(device.toString()).put("serviceId", serviceId.toString()))
            .second.getJSONArray("characteristics").getJSONObject(0)
        assertEquals(characteristicId.toString(), characteristic.getString("uuid"))
        assertTrue(characteristic.getJSONObject("properties").getBoolean("write"))

        val target = JSONObject(device.toString()).put("serviceId", serviceId.toString()).put("characteristicId", characteristicId.toString())
        val value = byteArrayOf(1, 2, 3)
        assertEquals("ok", call("writeBLECharacteristicValue",
            JSONObject(target.toString()).put("value", Base64.encodeToString(value, Base64.NO_WRAP))).first)
        assertArrayEquals(value, shadowOf(gatt).latestWrittenBytes)
        // the device answers a read with 04 05 06, then notifies 07
        val remote = service.getCharacteristic(characteristicId)
        remote.value = byteArrayOf(4, 5, 6)
        assertEquals("ok", call("readBLECharacteristicValue", target).first)
        // The read result comes as an event: "BAUG" is the Base64 of 04 05 06.
        assertEquals("BAUG", event("onBLECharacteristicValueChange").getString("value"))
        remote.value = byteArrayOf(7)
        // Invokes the GATT callback directly, as an incoming notification would.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, remote, byteArrayOf(7))
        // "Bw==" is the Base64 of the single byte 07.
        assertEquals("Bw==", event("onBLECharacteristicValueChange").getString("value"))
    }

    @Test
    fun peripheralAdvertisingStartsAndStops() {
        call("openBluetoothAdapter")
        assertEquals("ok", call("startBLEPeripheralAdvertising", JSONObject().put("advertiseRequest", JSONObject().put("deviceName", "Band"))).first)
        assertEquals(0, call("stopBLEPeripheralAdvertising").second.getInt("errCode"))
    }

    @Test
    fun beaconDiscoveryStartsOnceAndStopsOnce() {
        call("openBluetoothAdapter")
        assertEquals("ok", call("startBeaconDiscovery").first)
        assertTrue(event("onBeaconServiceChange").getBoolean("discovering"))
        // A second start while discovering fails with 11003, and a second stop fails with 11004.
        // No beacons are reported in between.
        assertEquals(11003, call("startBeaconDiscovery").second.getInt("errCode"))
        assertEquals(0, call("getBeacons").second.getJSONArray("beacons").length())
        assertEquals("ok", call("stopBeaconDiscovery").first)
        assertEquals(11004, call("stopBeaconDiscovery").second.getInt("errCode"))
    }
}
