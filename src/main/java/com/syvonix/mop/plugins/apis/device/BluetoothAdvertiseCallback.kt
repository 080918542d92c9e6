/*
 * Relays the result of starting BLE advertising to the applet callback the plugin stored for that
 * start request. A failure logs the platform error code and fails that callback with no error
 * object. A success answers it with an empty JSON object.
 */
package com.syvonix.mop.plugins.apis.device

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseSettings
import android.util.Log
import com.syvonix.mop.plugins.apis.device.BluetoothPlugin.Companion.TAG
import org.json.JSONObject

class BluetoothAdvertiseCallback(private val plugin: BluetoothPlugin) : AdvertiseCallback() {

    override fun onStartFailure(errorCode: Int) {
        super.onStartFailure(errorCode)
        Log.e(TAG, "startBlePeripheralAdvertising failed:$errorCode")
        plugin.advertiseCallback?.onFail()
    }

    override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
        super.onStartSuccess(settingsInEffect)
        Log.d(TAG, "startBlePeripheralAdvertising success")
        plugin.advertiseCallback?.onSuccess(JSONObject())
    }
}
