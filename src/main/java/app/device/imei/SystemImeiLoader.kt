/*
 * Reads IMEI and MEID through the hidden android.os.SystemProperties get method by reflection,
 * filling a map with keys meid, imei1 and imei2 for DeviceInfo2.joinImeis. The IMEI property may
 * hold a comma-separated list, and missing slots are filled from TelephonyManager.getDeviceId. A
 * reflection failure returns whatever keys were set before it.
 */
package app.device.imei

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

class SystemImeiLoader(private val deviceInfo: DeviceInfo2) :
  Function0<Map<String, String?>> {
  override fun invoke(): Map<String, String?> {
    val result = hashMapOf<String, String?>()
    try {
      val spClass = Class.forName("android.os.SystemProperties")
      val getMethod: Method = spClass.getMethod(
        "get",
        String::class.java,
        String::class.java
      )
      // The empty default covers unset properties; a non-String result becomes null through as?.
      val imeis = getMethod.invoke(null, "ril.gsm.imei", "") as? String
      val meid = getMethod.invoke(null, "ril.cdma.meid", "") as? String
      result["meid"] = meid
      if (!imeis.isNullOrBlank()) {
        // "A,B" gives imei1 A and imei2 B; "A" takes imei2 from slot 1. split returns at least one
        // element, so non-blank input always reaches the first branch.
        val values = imeis.split(Regex(",")).toTypedArray()
        if (values.isNotEmpty()) {
          result["imei1"] = values[0]
          if (values.size > 1) {
            result["imei2"] = values[1]
          } else {
            result["imei2"] = deviceInfo.telephonyManager.getDeviceId(1)
          }
        } else {
          result["imei1"] = deviceInfo.telephonyManager.getDeviceId(0)
          result["imei2"] = deviceInfo.telephonyManager.getDeviceId(1)
        }
      } else {
        result["imei1"] = deviceInfo.telephonyManager.getDeviceId(0)
        result["imei2"] = deviceInfo.telephonyManager.getDeviceId(1)
      }
    } catch (e: ClassNotFoundException) {
      e.printStackTrace()
    } catch (e: NoSuchMethodException) {
      e.printStackTrace()
    } catch (e: IllegalAccessException) {
      e.printStackTrace()
    } catch (e: InvocationTargetException) {
      e.printStackTrace()
    }
    return result
  }
}
