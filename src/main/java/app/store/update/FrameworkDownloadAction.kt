/*
 * Applies a received framework version to an applet, writing it to both the callback's app info
 * and the applet entity. It then takes one of two paths: it downloads the whole applet, or, when
 * subpackages are listed, it saves the applet and signals subpackage loading. After a successful
 * download it stores the returned path, emits the download and launch traces, sends the info and
 * success events, and clears old archives. After a failed download it records a start event
 * carrying the error, then sends the failure.
 */
package app.store.update

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.FrameworkInfo

internal class FrameworkDownloadAction constructor(
    private val infoCallback: StoreImpl.AppletInfoCallback,
    private val applet: FinApplet
) : (FrameworkInfo) -> Unit {
    override fun invoke(frameworkInfo: FrameworkInfo) {
        downloadWithFramework(frameworkInfo)
    }

    private fun downloadWithFramework(frameworkInfo: FrameworkInfo) {
        // Both copies need the version before the applet is saved or sent, so the stored data and
        // the reported data agree.
        infoCallback.appInfo.frameworkVersion = frameworkInfo.version
        applet.frameworkVersion = frameworkInfo.version
        infoCallback.appInfo.packages.run {
            // A null or empty package list means one full download; any listed packages skip the
            // download here.
            if (isNullOrEmpty()) {
                infoCallback.storeImpl.finAppDownloader
                    .downloadApplet(applet, object : FinCallback<Map<String, String>> {
                        override fun onError(code: Int, error: String) {
                            // Null applet fields are replaced with empty strings, so the event
                            // never gets null values.
                            infoCallback.storeImpl.recordStartEvent(
                                infoCallback.appletId,
                                applet.version ?: "",
                                applet.sequence,
                                applet.appletType ?: "",
                                applet.inGrayRelease,
                                applet.frameworkVersion ?: "",
                                applet.groupId ?: "",
                                infoCallback.storeImpl.storeConfig.apiServer,
                                error
                            )
                            infoCallback.storeImpl.sendDownloadFailure(infoCallback.appletId, false)
                        }

                        override fun onSuccess(result: Map<String, String>) {
                            // The path comes from the "appPath" entry, and a missing key leaves it
                            // null.
                            applet.path = result["appPath"]
                            infoCallback.storeImpl.saveReleaseApplet(applet)
                            infoCallback.appInfo.appPath = applet.path
                            FinAppTrace.trace(infoCallback.appletId, "download_done")
                            FinAppTrace.trace(infoCallback.appletId, "launch")
                            infoCallback.storeImpl.sendAppletInfo(
                                infoCallback.appletId,
                                infoCallback.appInfo,
                                false,
                                false
                            )
                            infoCallback.storeImpl.sendDownloadSuccess(
                                infoCallback.appletId,
                                infoCallback.appInfo,
                                false
                            )
                            // Old archives are cleared only after the new applet has been saved.
                            infoCallback.storeImpl.deleteOldArchives(applet)
                        }

                        override fun onProgress(progress: Int, total: String) {
                        }
                    })
            } else {
                infoCallback.storeImpl.saveReleaseApplet(applet)
                infoCallback.storeImpl.sendSubpackagesLoad(
                    infoCallback.appletId,
                    infoCallback.appInfo
                )
                infoCallback.storeImpl.deleteOldArchives(applet)
            }
        }
    }
}
