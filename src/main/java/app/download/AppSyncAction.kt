/*
 * Prepares an applet's code for launch and reports the outcome through onResult. If the shared
 * package manager already holds packages, the applet must list at least one package. Applets
 * bundled in assets then load each package from assets, and the per-package counter and onResult
 * go to PackageCountAction; other applets succeed at once. Without stored packages, an existing
 * extraction is reused unless a new version is being opened. Otherwise the zip is taken from
 * appInfo.appPath, or copied out of assets for asset applets, the source directory is cleared and
 * the zip is unzipped into it, with the ZipCallback reporting success or failure.
 */
package app.download

import android.content.Context
import app.applet.load.FinAppState
import app.util.copyStreamToFile
import app.util.deleteRecursively
import app.util.getAppDir
import app.util.getAppFile
import app.util.getSourceDir
import app.util.unzipFile
import app.pkg.unzip.LocalAssetsCallback
import app.pkg.unzip.PackageCountAction
import app.pkg.unzip.PackageManager2
import app.async.AsyncScope
import app.task.CertUtils
import app.task.ZipCallback
import app.task.ZipFileFilter
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import app.log.Logger
import java.io.File
import java.io.IOException
import java.io.InputStream
import kotlin.jvm.internal.Ref

class AppSyncAction(
    private val appInfo: FinAppInfo,
    private val onResult: (Boolean) -> Unit,
    private val openNewVersionApp: Boolean,
    private val context: Context
) : Function1<AsyncScope<DownloadCallbacks>, Unit> {
    override fun invoke(scope: AsyncScope<DownloadCallbacks>) {
        val appId = appInfo.appId
        // Starts as appInfo.appPath. For asset applets it is replaced by the path of the copied
        // zip, or set to null if the copy fails.
        var mAppPath: String? = appInfo.appPath
        val storeName = appInfo.finStoreConfig.storeName
        val isLocalAssetsApplet: Boolean =
            FinAppState.isLocalAssetsApplet(appInfo)
        val frameworkVersion = appInfo.frameworkVersion
        val packages = appInfo.packages
        val storeManager: PackageManager2 = FinAppState.packageManager
        if (storeManager.hasPackages()) {
            // An empty package list reports false before any loading starts.
            if (packages.size < 1) {
                onResult(false)
                return // No valid packages
            }

            if (isLocalAssetsApplet) {
                val size: Int = packages.size
                // One counter starting at 0 is shared by every LocalAssetsCallback through a
                // single PackageCountAction, together with the package count. Loads finish
                // asynchronously, so onResult is left to that action and not called here.
                val index = Ref.IntRef()
                index.element = 0
                val callback = PackageCountAction(index, size, onResult)
                for (pkg in packages) {
                    val localAssetsCallback = LocalAssetsCallback(storeManager, callback)
                    storeManager.loadPackageFromAssets(pkg, localAssetsCallback)
                }
            } else {
                onResult(true)
            }
        } else {
            val appSourceDir: File =
                File(getAppDir(context, storeName, frameworkVersion, appId), "source")
            var hasUnzipped: Boolean
            var appSources: Array<String?>? = null
            if (appSourceDir.exists()) {
                // File.list returns null when the path is not a listable directory, so appSources
                // stays null both then and when the directory is missing.
                appSources = appSourceDir.list(ZipFileFilter())
            }
            // At least one entry accepted by ZipFileFilter counts as already unzipped; a null or
            // empty listing gives false.
            hasUnzipped = appSources != null && appSources.size >= 1
            // openNewVersionApp forces a fresh extraction even when sources are already present.
            if (hasUnzipped && !openNewVersionApp) {
                FinAppTrace.d(
                    "FinAppSyncManager",
                    "The applet archive file does not need to be unzipped once again"
                )
                onResult(true)
                return // Already unzipped
            }

            //直接从本地asset目录中获取
            if (isLocalAssetsApplet) {
                var inputStream: InputStream? = null
                try {
                    // The asset name is appId plus ".zip". For example, appId "abc" opens
                    // "abc.zip", which is copied to the getAppFile directory as ".../abc.zip".
                    var finApName = appId
                    finApName += ".zip"
                    inputStream = context.assets.open(finApName)
                    val path =
                        getAppFile(context, appInfo).absolutePath + File.separator
                    mAppPath = (path + finApName)
                    copyStreamToFile(inputStream, mAppPath)
                } catch (e: IOException) {
                    e.printStackTrace()
                    // A missing asset or a failed copy leaves a null path, which the check below
                    // reports as false.
                    mAppPath = null
                }
            }
            val appPath = mAppPath
            // For applets not bundled in assets this checks appInfo.appPath unchanged, so a null
            // or blank path reports false.
            if (appPath == null || appPath.isBlank()) {
                onResult(false)
                return // Invalid path
            }
            val appSourcesPath = getSourceDir(context, storeName, frameworkVersion, appId)
            val srcPath = appSourcesPath.absolutePath
            // Clears the earlier extraction first, so files from a previous version do not remain
            // next to the newly unzipped ones.
            deleteRecursively(srcPath)
            // The password comes from CertUtils.getPassword for "miniprogram" followed by appId.
            // Only onSuccess and onFailure call onResult; onCancelled only logs, so a cancelled
            // unzip reports nothing.
            unzipFile(appPath, srcPath, CertUtils.getPassword("miniprogram$appId"), null, object : ZipCallback {
                override fun onStarted() {
                    FinAppTrace.d("FinAppSyncManager", "onStarted")
                }

                override fun onSuccess() {
                    FinAppTrace.d("FinAppSyncManager", "onSuccess")
                    onResult(true)
                }

                override fun onCancelled() {
                    FinAppTrace.d("FinAppSyncManager", "onCancelled")
                }

                override fun onProgress(progress: Int) {
                    Logger.log("onProgress : ", progress, "FinAppSyncManager")
                }

                override fun onFailure(msg: String?) {
                    Logger.logError("onFailure : ", msg, "FinAppSyncManager")
                    onResult(false)
                }
            })
        }
    }

}
