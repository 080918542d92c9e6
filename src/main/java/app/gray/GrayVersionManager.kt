/*
 * Collects device facts (model, Android version, a fixed runtime version string, network type) in
 * an insertion-ordered map and turns them into gray-release version config entries, followed by
 * any app-specific entries from the applet handler. putDeviceInfo fills the fixed fields, and
 * without it only netType is present; getGrayVersionConfigs refreshes the network type on every
 * call.
 */
package app.gray

import android.os.Build
import app.util.getNetworkType
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.androidSystemVersion
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

/**
 * 灰度版本配置
 */
internal object GrayVersionManager {
    private const val TAG = "GrayVersionManager"

    private val deviceInfo: MutableMap<String, Any> = linkedMapOf()

    fun putNetType() {
        // Overwrites only when a type is found, so an earlier value stays otherwise.
        getNetworkType(FinAppClient.application!!)?.let {
            deviceInfo["netType"] = it
        }
    }

    fun putDeviceInfo() {
        deviceInfo["phoneModels"] = Build.MODEL
        deviceInfo["aSysVer"] = androidSystemVersion
        deviceInfo["aRunTimeVer"] = "2.34.1"
        putNetType()
    }

    fun getGrayVersionConfigs(appId: String): List<GrayAppletVersionConfig> {
        putNetType()
        return deviceInfo.map {
            GrayAppletVersionConfig(it.key, it.value)
        }.toMutableList().also {
            it.addAll(
                FinAppClient.appletHandler.getGrayAppletVersionConfigs(appId)
                    ?: emptyList()
            )
            FinAppTrace.d(TAG, "grayAppletVersionConfigs : $it")
        }
    }
}
