/*
 * Refreshes a locally known applet against the server before it starts. run requests the latest
 * applet info, decides whether the local copy is stale, saves the local record and tells the store
 * whether an update follows, then fetches the framework version. With that version it either
 * downloads or copies the new applet through AppletFieldCopier and reports success or failure, or,
 * when nothing changed, only refreshes the saved framework version. Domain certificates are then
 * fetched or cleared for the result's group.
 */
package app.store.update

import android.content.Context
import app.util.containsNumberText
import app.util.getFileMd5
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import java.io.File

/**
 * 获取 applet 信息、对比版本差异、下载更新三步逻辑
 */
internal class AppStartTask(
    private val store: StoreImpl,
    private val appId: String,
    private val appInfo: FinAppInfo,
    private val sequence: Int?,
    private val applet: FinApplet,
    private val copyAction: AppletFieldCopier,
    private val context: Context
) : Runnable {
    override fun run() {
        FinAppTrace.trace(appId, "get_info")
        // A null appType is passed as an empty string; sequence may be null and is forwarded as
        // is.
        store.requestAppletInfo(appId, appInfo.appType ?: "", sequence, applet, object : FinCallback<FinApplet> {
            override fun onSuccess(result: FinApplet) {
                FinAppTrace.trace(appId, "get_info_done")
                // info and isNeedCrt are taken from the server even when no update is needed, and
                // are persisted by saveReleaseApplet below.
                appInfo.info = result.info
                applet.info = result.info
                applet.isNeedCrt = result.isNeedCrt

                // A single-package applet counts as current only if version, sequence and MD5
                // match the server and the file at applet.path still hashes to that MD5; a
                // subpackaged applet skips the file hash, and a null local MD5 counts as empty.
                // Example: neither side has packages, version and sequence are equal, but the file
                // on disk no longer hashes to the MD5, so needUpdateInfo is true. A packaged copy
                // against an unpackaged one also yields true.
                val needUpdateInfo = when {
                    applet.packages.isNullOrEmpty() &&
                            result.packages.isNullOrEmpty() &&
                            applet.version == result.version &&
                            applet.sequence == result.sequence &&
                            (applet.fileMd5 ?: "") == result.fileMd5 &&
                            applet.fileMd5 == getFileMd5(File(applet.path)) -> false

                    !applet.packages.isNullOrEmpty() &&
                            !result.packages.isNullOrEmpty() &&
                            applet.version == result.version &&
                            applet.sequence == result.sequence &&
                            (applet.fileMd5 ?: "") == result.fileMd5 -> false

                    else -> true
                }

                // The server hashcode is adopted here only for an unchanged applet; for an update,
                // AppletFieldCopier adopts it after the new data arrives.
                if (result.hashcode?.isNotEmpty() == true && !needUpdateInfo) {
                    applet.hashcode = result.hashcode
                }
                store.saveReleaseApplet(applet)

                if (needUpdateInfo) {
                    store.sendAppletInfo(appId, appInfo, true, true)
                } else {
                    FinAppTrace.d(
                        "FinStoreImpl",
                        "The applet already exists, it does not need to be updated"
                    )
                    store.sendAppletInfo(appId, appInfo, true, false)
                }

                // Null id, type or group are sent as empty strings; on failure
                // FrameworkFailureLogger only logs the message.
                store.frameworkManager.getFramework(
                    result.id ?: "",
                    result.appletType ?: "",
                    result.groupId ?: "",
                    { frameworkInfo ->
                        val newFrameworkVersion = frameworkInfo.version
                        if (needUpdateInfo) {
                            if (result.packages.isNullOrEmpty()) {
                                FinAppTrace.trace(appId, "download")
                                store.finAppDownloader.downloadApplet(result, object : FinCallback<Map<String, String>> {
                                    override fun onError(errorCode: Int, error: String) {
                                        // The new framework version is saved before the failure is
                                        // reported, so the stored record follows the framework
                                        // even though the package did not change.
                                        if (applet.frameworkVersion != newFrameworkVersion) {
                                            applet.frameworkVersion = frameworkInfo.version
                                            store.saveReleaseApplet(applet)
                                        }
                                        store.sendDownloadFailure(appId, true)
                                    }

                                    override fun onSuccess(map: Map<String, String>) {
                                        //下载成功后更新frameworkVersion timeLastUsed
                                        result.frameworkVersion = newFrameworkVersion
                                        result.timeLastUsed = System.currentTimeMillis()
                                        result.path = map["appPath"]
                                        // copyAction copies the result onto the local applet and
                                        // saves it, so the new path and framework version are
                                        // stored before success is sent.
                                        copyAction(result)

                                        store.sendDownloadSuccess(appId, appInfo, true)
                                        FinAppTrace.trace(appId, "download_done")
                                    }

                                    override fun onProgress(progress: Int, error: String) {}
                                })
                            } else {
                                // With subpackages nothing is downloaded; the record is copied and
                                // success is reported at once.
                                result.frameworkVersion = newFrameworkVersion
                                result.timeLastUsed = System.currentTimeMillis()
                                copyAction(result)

                                store.sendDownloadSuccess(appId, appInfo, true)
                            }
                        } else {
                            // 当小程序未更新时，更新下离线框架版本号
                            if (applet.frameworkVersion != newFrameworkVersion) {
                                applet.frameworkVersion = frameworkInfo.version
                                store.saveReleaseApplet(applet)
                            }
                        }

                        if (result.isNeedCrt) {
                            store.getDomainCrts(result.groupId)
                        } else {
                            store.clearDomainCrts(result.groupId)
                        }
                    },
                    FrameworkFailureLogger
                )
            }

            override fun onError(errorCode: Int, error: String) {
                FinAppTrace.e(
                    "FinStoreImpl",
                    "startApp local not null getAppletInfo error : $errorCode & $error"
                )
                // Only error codes passing containsNumberText(4) raise a start error; any other
                // error is just logged.
                if (errorCode.containsNumberText(4)) {
                    store.notifyStartError(context, appId, true, error)
                }
            }

            override fun onProgress(progress: Int, error: String) {}
        })
    }
}
