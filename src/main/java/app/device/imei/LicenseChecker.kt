/*
 * Holds the license configuration for one store, read at construction from a PersistentCache entry
 * named after the store name plus "_licenseConfig". The stored key is decoded by the SDK core
 * client's license service, trying decodeKeyBySMx first and decodeKey as fallback, and the
 * resulting JSON is parsed into a LicenseConfig. isDomainAllowed compares that config's domain
 * patterns with the store's API server.
 */
package app.device.imei

import android.annotation.SuppressLint
import android.app.Application
import app.task.PersistentCache
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.LicenseConfig

class LicenseChecker(
  application: Application,
  private val finStoreConfig: FinStoreConfig
) {
  private val licenseConfigPreference =
    PersistentCache<String>(
      application, finStoreConfig.storeName + "_licenseConfig", ""
    )
  private val licenseConfigPref by licenseConfigPreference
  /**
   * Computed once here; it changes only if reassigned.
   */
  var licenseConfig: LicenseConfig? = decodeLicenseConfig(licenseConfigPref)

  fun decodeLicenseConfig(key: String): LicenseConfig? {
    if (key.isBlank()) {
      return null
    }
    val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
    var decodeResult = licenseService.decodeKeyBySMx(key, key.length)
    if (decodeResult.isNullOrBlank()) {
      decodeResult = licenseService.decodeKey(key, key.length)
    }
    // A blank key, blank output from both decoders, or unparsable JSON all yield null.
    if (decodeResult.isNullOrBlank()) {
      return null
    }
    return try {
      gSon.fromJson(decodeResult, LicenseConfig::class.java)
    } catch (e: Exception) {
      e.printStackTrace()
      null
    }
  }

  @SuppressLint("CheckResult")
  fun checkLicense() {
  }

  fun isDomainAllowed(): Boolean {
    val domain = licenseConfig?.config?.domain
    // A missing or blank domain allows everything, as does the single pattern ".*".
    if (domain.isNullOrBlank()) {
      return true
    }
    if (".*" == domain) {
      return true
    }
    val hostnames = domain.split(",", "，")
    val matched = hostnames.firstOrNull {
      it == ".*" || Regex(it).containsMatchIn(finStoreConfig.apiServer)
    }
    return matched != null
  }
}
