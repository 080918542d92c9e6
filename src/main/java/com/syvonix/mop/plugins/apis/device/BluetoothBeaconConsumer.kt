/*
 * Lets the AltBeacon BeaconManager bind its service through the plugin's context: binding,
 * unbinding and the application context all come from BluetoothPlugin.getContext(). The plugin
 * passes this consumer to bind in its init and to unbind in onDestroy. The connect notification is
 * only logged, and ranging is started separately by startBeaconDiscovery.
 */
package com.syvonix.mop.plugins.apis.device

import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.util.Log
import com.syvonix.mop.plugins.apis.device.BluetoothPlugin.Companion.TAG
import org.altbeacon.beacon.BeaconConsumer

class BluetoothBeaconConsumer(private val plugin: BluetoothPlugin) : BeaconConsumer {

    override fun bindService(intent: Intent, connection: ServiceConnection, flags: Int): Boolean {
        Log.d(TAG, "bindService")
        return plugin.getContext().bindService(intent, connection, flags)
    }

    override fun getApplicationContext(): Context {
        return plugin.getContext().applicationContext
    }

    override fun onBeaconServiceConnect() {
        Log.d(TAG, "onBeaconServiceConnect")
    }

    override fun unbindService(connection: ServiceConnection) {
        plugin.getContext().unbindService(connection)
    }
}
