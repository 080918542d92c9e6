/*
 * Turns BLE scan results into Device entries and reports new ones to the applet as
 * onBluetoothDeviceFound events. Single results and batches both go through handleScanResults. It
 * keys devices by address and drops addresses already reported in this scan unless duplicates are
 * allowed. The rest are recorded in the plugin's devices map and foundAddresses set. Scan failures
 * are only logged.
 */
package com.syvonix.mop.plugins.apis.device

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.util.Base64
import android.util.Log
import com.syvonix.mop.plugins.apis.device.BluetoothPlugin.Companion.TAG
import org.json.JSONArray
import org.json.JSONObject

class BluetoothScanCallback(private val plugin: BluetoothPlugin) : ScanCallback() {

    fun handleScanResults(results: List<ScanResult>) {
        // toMap keeps the last result per address, so a batch with two reports from one device
        // yields a single entry.
        val devices = results.map {
            it.device.address to Device(
                name = it.device.name ?: "",
                deviceId = it.device.address,
                RSSI = it.rssi,
                advertisData = it.scanRecord?.manufacturerSpecificData?.takeIf { it.size() > 0 }?.let { Base64.encodeToString(it.valueAt(0), Base64.NO_WRAP) },
                advertisServiceUUIDs = it.scanRecord?.serviceUuids?.map { it.toString() },
                localName = it.scanRecord?.deviceName,
                serviceData = it.scanRecord?.serviceData?.let {
                    mutableMapOf<String, Any>().apply {
                        it.forEach {
                            put(it.key.toString(), it.value)
                        }
                    }
                },
            )
        }.toMap()
        // Example: with foundAddresses holding A and a batch for A and B, only B is recorded and
        // reported when duplicates are off; when they are on, both are.
        val result = if (plugin.allowDuplicates) devices else devices.filter { entry ->
            !plugin.foundAddresses.contains(entry.key)
        }.toMutableMap()
        // No event is sent when everything was filtered out.
        if (result.isNotEmpty()) {
            plugin.foundAddresses.addAll(result.keys)
            plugin.devices.putAll(result)
            val json = JSONObject().put("devices", JSONArray(plugin.jsonConverter.toJson(result.values)))
            plugin.emitEvent("onBluetoothDeviceFound", json)
        }
    }

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        Log.d(TAG, "onBatchScanResults:$results")
        handleScanResults(results)
    }

    override fun onScanFailed(errorCode: Int) {
        Log.e(TAG, "onScanFailed:$errorCode")
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        Log.d(TAG, "onScanResult:$result")
        handleScanResults(listOf(result))
    }
}
