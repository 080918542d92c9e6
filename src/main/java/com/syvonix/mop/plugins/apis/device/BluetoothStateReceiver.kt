/*
 * Forwards system Bluetooth broadcasts, registered by BluetoothPlugin, to the applet. A power
 * change emits both an adapter event and a beacon service event. Each has available true only for
 * STATE_ON and carries the plugin's current scan or ranging flag. Bond state changes are matched
 * but emit nothing.
 */
package com.syvonix.mop.plugins.apis.device

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BluetoothStateReceiver(private val plugin: BluetoothPlugin) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Connection state broadcasts are registered too but have no branch here, so they are
        // ignored.
        when (intent.action) {
            BluetoothAdapter.ACTION_STATE_CHANGED -> {
                // A missing extra reads as 0, which is not STATE_ON, so it is reported as
                // unavailable.
                val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)
                plugin.emitBluetoothAdapterStateChange(
                    state == BluetoothAdapter.STATE_ON,
                    plugin.discovering
                )
                plugin.emitBeaconServiceChange(
                    state == BluetoothAdapter.STATE_ON,
                    plugin.beaconRegion != null
                )
            }
            BluetoothDevice.ACTION_BOND_STATE_CHANGED -> {
                val d = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                when (d?.bondState) {
                    BluetoothDevice.BOND_BONDING -> ""
                    BluetoothDevice.BOND_BONDED -> ""
                    BluetoothDevice.BOND_NONE -> ""
                    null -> ""
                }
            }
        }
    }
}
