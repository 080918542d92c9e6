/*
 * Declares what a store exposes to its callers: helpers for reporting, downloading, framework
 * lookup, license checks and a Handler, plus entry points that start an applet by id or from
 * decrypted start info and that run periodic update checks.
 */
package app.store.update

import android.content.Context
import android.os.Handler
import app.callback.FrameworkManager
import app.device.imei.LicenseChecker
import app.download.AppletDownloader
import app.report.privatereport.CommonReporter
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.StartAppletDecryptInfo

/**
 * FinApplet 宿主 store 接口。
 */
internal interface AppStore {

    val commonReporter: CommonReporter

    val finAppDownloader: AppletDownloader

    val frameworkManager: FrameworkManager

    val licenseConfigManager: LicenseChecker

    val handler: Handler

    fun intervalCheckForUpdates()

    fun startApplet(
        context: Context,
        appId: String,
        appType: String,
        lastAppletSequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        cryptInfo: String?
    )

    fun startAppletFromDecryptInfo(context: Context, startInfo: StartAppletDecryptInfo, fromAppId: String?)
}
