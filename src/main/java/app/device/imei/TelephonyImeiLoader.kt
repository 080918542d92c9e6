/*
 * Builds the imei1/imei2 map from TelephonyManager.getImei for slots 0 and 1; when both are blank,
 * the MEID goes under imei1. Any exception leaves the map empty, since assignment follows all the
 * reads.
 */
package app.device.imei

class TelephonyImeiLoader(private val deviceInfo: DeviceInfo2) :
  Function0<Map<String, String?>> {
  override fun invoke(): Map<String, String?> {
    val result = hashMapOf<String, String?>()
    try {
      val imei1 = deviceInfo.telephonyManager.getImei(0)
      val imei2 = deviceInfo.telephonyManager.getImei(1)
      if (imei1.isNullOrBlank() && imei2.isNullOrBlank()) {
        result["imei1"] = deviceInfo.telephonyManager.meid
      } else {
        result["imei1"] = imei1
        result["imei2"] = imei2
      }
    } catch (e: Exception) {
      e.printStackTrace()
    }
    return result
  }
}
