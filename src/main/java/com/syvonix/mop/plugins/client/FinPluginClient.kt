package com.syvonix.mop.plugins.client

import android.app.Activity
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.mop.plugins.apis.device.BluetoothPlugin
import com.syvonix.mop.plugins.apis.location.LocationPlugin
import com.syvonix.mop.plugins.apis.media.AudioRecordPlugin
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin

/**
 * The plugins' client: hands the host the plugin APIs to register in an applet's activity.
 */
object FinPluginClient {
    /**
     * One PluginManager per process, created on first use.
     */
    private val manager by lazy { PluginManager() }

    fun getPluginManager(): PluginManager = manager

    class PluginManager {
        /**
         * A new set for each activity, since each plugin works on the activity it is made with.
         */
        fun getPlugins(activity: Activity): List<IApi> {
            return listOf(BluetoothPlugin(activity), LocationPlugin(activity), RecordManagerPlugin(activity), AudioRecordPlugin(activity))
        }
    }
}
