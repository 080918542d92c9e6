/*
 * Gathers device identifiers: a persisted random device ID, the wlan0 MAC address, and IMEI checks
 * plus joining of the imei1/imei2 maps built by the loaders in this package. The telephony and
 * Wi-Fi managers are fetched lazily from the application context on first access. The device ID
 * lives in a PersistentCache entry keyed "deviceId", so once generated it is shared by later
 * instances.
 */
package app.device.imei

import android.annotation.SuppressLint
import android.content.Context
import android.net.wifi.WifiManager
import android.telephony.TelephonyManager
import app.task.PersistentCache
import app.util.orZero
import java.net.NetworkInterface
import java.util.Collections
import java.util.UUID

class DeviceInfo2(val context: Context) {
  val telephonyManager: TelephonyManager by lazy {
    context.applicationContext
      .getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
  }
  val wifiManager: WifiManager by lazy {
    context.applicationContext
      .getSystemService(Context.WIFI_SERVICE) as WifiManager
  }

  private val deviceIdPreference = PersistentCache<String>(
    context, "deviceId", ""
  )
  private var mDeviceId by deviceIdPreference

  /**
   * Validity is only a length test: exactly 15 characters after trimming, with no digit or
   * checksum check.
   */
  fun isValidImei(imei: String?): Boolean {
    if (imei == null || imei.isBlank()) {
      return false
    }
    return imei.trimmedLength() == 15
  }

  @SuppressLint("HardwareIds")
  fun getOrCreateDeviceId(): String {
    // The cache default is empty, so blank means nothing was stored yet; assigning through the
    // delegate persists the new ID.
    if (mDeviceId.isBlank()) {
      mDeviceId = UUID.randomUUID().toString().uppercase()
    }
    return mDeviceId
  }

  fun getWifiMacAddress(): String {
    try {
      for (nif in Collections.list(NetworkInterface.getNetworkInterfaces())) {
        // Only the interface named wlan0, ignoring case, is used; if it has no hardware address
        // the method returns "" without trying other interfaces.
        if (!nif.name.equals("wlan0", true)) continue
        val macBytes = nif.hardwareAddress ?: return ""

        val res1 = StringBuilder()
        for (b in macBytes) {
          // Each byte gives two uppercase hex digits and a colon, so six bytes give
          // "AA:BB:CC:DD:EE:FF:" before the last colon is dropped.
          res1.append(String.format("%02X:", b))
        }

        // An empty address array leaves the builder empty, and this guard keeps deleteCharAt from
        // running on it.
        if (res1.isNotBlank()) {
          res1.deleteCharAt(res1.length - 1)
        }
        return res1.toString()
      }

    } catch (ex: Exception) {
      // Any failure while enumerating interfaces is printed, and the method falls through to
      // return "".
      ex.printStackTrace()
    }

    return ""
  }

  fun joinImeis(deviceIds: Map<String, String?>?): String? {
    if (deviceIds.isNullOrEmpty()) return null
    val imei1 = deviceIds["imei1"]
    // A null or empty map, or a blank imei1, gives null.
    if (imei1.isNullOrBlank()) return null
    var imei = imei1
    val imei2 = deviceIds["imei2"]
    if (imei2 != null) {
      val isMainImeiValid = isValidImei(imei1)
      val isSubImeiValid = isValidImei(imei2)
      // With two valid values A and B, the result is "A;B".
      if (isMainImeiValid && isSubImeiValid) {
        imei = if (imei1.trimmedLength() > imei2.trimmedLength()) {
          "$imei2;$imei1"
        } else {
          "$imei1;$imei2"
        }
      } else if (!isMainImeiValid && isSubImeiValid) {
        // If only imei2 is valid, it replaces imei1; if neither is valid, imei1 is returned
        // unchanged.
        imei = imei2
      }
    }
    return imei
  }

  // Length after trimming surrounding whitespace, 0 for null
  fun String?.trimmedLength() = this?.trim()?.length.orZero()
}
