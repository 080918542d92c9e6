/*
 * Collects device and app details on a background thread and packs them into a SuperviseInfo. It
 * serialises that with the shared Gson instance into a JSONObject and delivers it to the caller's
 * callback from onPostExecute. The device identifier, MAC address and IP each have their own
 * lookup path, and the first two pick theirs by Android API level. Lookups that fail fall back to
 * null or empty values instead of aborting the task.
 */
package app.supervise

import android.Manifest
import android.app.Activity
import android.os.AsyncTask
import android.os.Build
import app.device.imei.DeviceInfo2
import app.device.imei.SystemImeiLoader
import app.device.imei.TelephonyImeiLoader
import app.util.getAppLabel
import app.util.getVersionName
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.common.androidSystemVersion
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.modules.supervise.model.SuperviseInfo
import java.io.IOException
import java.io.InputStreamReader
import java.io.LineNumberReader
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Locale
import org.json.JSONObject

class SuperviseInfoTask(val api: SuperviseApi, val callback: ICallback) : AsyncTask<Any, Any, Any?>() {

    override fun doInBackground(vararg params: Any?): Any? {
        val ctx = api.context
        val quInfo = DeviceInfo2(ctx)
        val androidOsVersion: String = androidSystemVersion
        // Below API 23 the telephony device id is read directly. For 23 to 25 SystemImeiLoader is
        // used, and from 26 TelephonyImeiLoader, each only when READ_PHONE_STATE is already
        // granted; the loader result, or null, then goes to joinImeis.
        val imei: String? = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    try {
                        quInfo.telephonyManager.deviceId
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                } else {
                    null
                }
            }
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> {
                val imeis = if (isPermissionGranted(quInfo.context, Manifest.permission.READ_PHONE_STATE)) {
                    SystemImeiLoader(quInfo).let { it.invoke() }
                } else {
                    // Without the permission, a request is started only if the context is an
                    // Activity, and this run continues with null instead of waiting for the user's
                    // answer.
                    quInfo.context.let { it as? Activity }?.checkPermissions(*arrayOf(Manifest.permission.READ_PHONE_STATE))
                    null
                }
                quInfo.joinImeis(imeis)
            }
            else -> {
                val imeis = if (isPermissionGranted(quInfo.context, Manifest.permission.READ_PHONE_STATE)) {
                    TelephonyImeiLoader(quInfo).let { it.invoke() }
                } else {
                    quInfo.context.let { it as? Activity }?.checkPermissions(*arrayOf(Manifest.permission.READ_PHONE_STATE))
                    null
                }
                quInfo.joinImeis(imeis)
            }
        }
        val deviceNum: String = imei ?: ""
        val deviceUniqueSymbol: String = quInfo.getOrCreateDeviceId()
        val deviceSystemIdentifier: String = ""
        val subscriberId: String = ""
        val deviceCore: String = ""
        val processFace: String = ""
        // The MAC source depends on API level: WifiManager connection info below 23, the sysfs
        // wlan0 file at 23, and DeviceInfo2's own lookup from 24 on.
        val mac: String? = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                quInfo.wifiManager.connectionInfo?.macAddress?.uppercase(Locale.getDefault())
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Android 6.0: the first line of the wlan0 address output is taken as the MAC
            try {
                val p = Runtime.getRuntime().exec("cat /sys/class/net/wlan0/address")
                val ins = p.inputStream
                val ir = InputStreamReader(ins)
                val input = LineNumberReader(ir)
                var line: String? = ""
                var macSerial: String? = null
                // Stops at the first line read and trims spaces and control characters from both
                // ends; output with no lines leaves macSerial null.
                while (line != null) {
                    line = input.readLine()
                    if (line != null) {
                        macSerial = line.trim { it <= ' ' }
                        break
                    }
                }
                macSerial
            } catch (ex: IOException) {
                ex.printStackTrace()
                null
            }
        } else {
            quInfo.getWifiMacAddress()
        }
        var ip: String? = null
        // Takes the first non-loopback IPv4 address while walking interfaces in enumeration order.
        // The inner break leaves only the address loop, so the outer check is needed to stop the
        // interface loop too. A SocketException leaves ip null, which is sent as an empty string.
        try {
            val eni = NetworkInterface.getNetworkInterfaces()
            while (eni.hasMoreElements()) {
                val intf = eni.nextElement()
                val en_ip = intf.inetAddresses
                while (en_ip.hasMoreElements()) {
                    val inetAddress = en_ip.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        ip = inetAddress.hostAddress.toString()
                        break
                    }
                }
                if (ip != null) {
                    break
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace()
        }
        val appName = getAppLabel(ctx) ?: ""
        val versionName = getVersionName(ctx) ?: ""
        val androidIdentifier: String = ""
        val jpush: String = ""
        // The arguments are positional, so their order must match SuperviseInfo's constructor; mac
        // is the only value that may still be null.
        val supervise = SuperviseInfo(androidOsVersion,
            androidIdentifier,
            deviceNum,
            deviceUniqueSymbol,
            deviceSystemIdentifier,
            subscriberId,
            deviceCore,
            processFace,
            mac,
            ip ?: "",
            jpush,
            "",
            appName,
            versionName)
        FinAppTrace.d("SuperviseModule", "getSuperviseInfo:$supervise")
        return JSONObject(gSon.toJson(supervise))
    }

    /**
     * Runs on the main thread after doInBackground, whose only return is a JSONObject, so the cast
     * matches.
     */
    override fun onPostExecute(res: Any?) {
        val json = res as JSONObject
        callback.onSuccess(json)
    }

}
