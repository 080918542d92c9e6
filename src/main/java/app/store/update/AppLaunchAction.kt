/*
 * Finishes an applet launch once the latest framework version is known. The version is written
 * onto both the FinAppInfo and the FinApplet, then the launch splits. Without subpackages the
 * whole package is downloaded and, on success, its path is stored and the applet info and success
 * are sent to the store. With subpackages the store is asked to load them directly. Old archives
 * are cleared in both successful paths, but not after a failed download.
 */
package app.store.update

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.FrameworkInfo

/**
 * 获取最新框架版本号后的最终操作：设置各 Info 的 frameworkVersion，必要时下载小程序包
 */
internal class AppLaunchAction(
    private val store: StoreImpl,
    private val finAppInfo: FinAppInfo,
    private val finApplet: FinApplet,
    private val appId: String
) : (FrameworkInfo) -> Unit {
    override fun invoke(frameworkInfo: FrameworkInfo) {
        val newFrameworkVersion = frameworkInfo.version
        finAppInfo.frameworkVersion = newFrameworkVersion
        finApplet.frameworkVersion = newFrameworkVersion
        if (finAppInfo.packages.isNullOrEmpty()) {
            store.finAppDownloader.downloadApplet(finApplet, object : FinCallback<Map<String, String>> {
                override fun onError(errorCode: Int, error: String) {
                    store.sendDownloadFailure(appId, false)
                }

                override fun onSuccess(map: Map<String, String>) {
                    // The downloader reports the package location under the appPath key; if that
                    // key is absent, path becomes null.
                    finApplet.path = map["appPath"]
                    finAppInfo.appPath = finApplet.path
                    FinAppTrace.trace(appId, "download_done")
                    FinAppTrace.trace(appId, "launch")
                    store.sendAppletInfo(appId, finAppInfo, false, false)

                    store.sendDownloadSuccess(appId, finAppInfo, false)
                    store.deleteOldArchives(finApplet)
                }

                override fun onProgress(progress: Int, error: String) {
                }
            })
        } else {
            store.sendSubpackagesLoad(appId, finAppInfo)

            store.deleteOldArchives(finApplet)
        }
    }
}
