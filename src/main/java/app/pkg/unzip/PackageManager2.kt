/*
 * Locates, fetches and unpacks an applet's code packages for the home activity, and records which
 * package scripts have been loaded. getPackages maps a page path to its package through
 * findPackageByPage and runs checkAndDownloadPackage on it, first on the "__APP__" package when
 * the page's package depends on it. checkAndDownloadPackage copies the zip from the activity's
 * assets for local-assets applets; otherwise it compares the stored zip's MD5 with the package
 * record and downloads through the AIDL server API on mismatch. Both routes end in unzipPackage.
 * Results flow back through FinCallback wrappers that map failures to negative codes.
 */
package app.pkg.unzip

import android.text.TextUtils
import app.aidl.router.ApiCallback
import app.applet.load.FinAppState
import app.task.CertUtils
import app.store.update.StoreImpl.NameMatchFilter
import app.task.PackageFileFilter
import app.task.ZipFileFilter
import app.util.copyStreamToFile
import app.util.getAppFile
import app.util.getFileMd5
import app.util.getHtmlPath
import app.util.getSourceDir
import app.util.unzipFile
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import java.io.File

class PackageManager2(
    val activity: FinAppHomeActivity
) {
    companion object {
        internal const val TAG = "PackageManager"

        /**
         * Per-package name for the archive's shared config entry; a package named "sub1" gives
         * "sub1_subPackageConfig.json".
         */
        val Package.subPackageConfigJsonFileName: String get() = "${name}_subPackageConfig.json"
    }

    /**
     * 获取小程序信息
     */
    val appInfo: FinAppInfo get() = activity.mFinAppInfo
    // 所有模块
    var packages: List<Package>? = null
    // 已经加载的模块
    val loadedPackageJss: HashSet<String> by lazy { HashSet<String>() }

    /**
     * Returns null when packages is unset or has no "__APP__" entry; getPackages reports that as
     * error -4.
     */
    fun findAppPackage(): Package? = packages?.find {
        it.name == "__APP__"
    }

    /**
     * 是否已加载
     */
    fun isPackageLoaded(packName: String?): Boolean {
        // Null or blank names count as not loaded and are never recorded, so the set holds only
        // non-blank names.
        if (packName.isNullOrBlank()) {
            return false
        }
        return loadedPackageJss.contains(packName)
    }

    /**
     * 记录已加载的模块
     */
    fun recordLoadedPackage(packName: String?) {
        if (packName.isNullOrBlank()) {
            return
        }
        // Set semantics make repeated calls for the same name harmless.
        loadedPackageJss.add(packName)
        FinAppTrace.d(TAG, "onPackageLoad $loadedPackageJss")
    }

    /**
     * 获取小程序的目录
     */
    internal fun getMiniAppDir(): File {
        // Built from store name, framework version and app id; unzipPackage extracts here and
        // isPackageReady inspects this same directory.
        return getSourceDir(
            activity,
            appInfo.finStoreConfig.storeName,
            appInfo.frameworkVersion,
            appInfo.appId
        )
    }

    /**
     * 获取模块文件
     */
    private fun getPackageFile(pack: Package): File {
        // Zips are stored under getAppFile's directory, while extraction goes to getMiniAppDir.
        val appDir = getAppFile(activity, appInfo)
        val filename = pack.filename
        // Falls back to "<name>.zip" when the record has no filename.
        val name = if (filename.isNullOrBlank()) {
            "${pack.name}.zip"
        } else {
            filename
        }
        // File(name).name keeps only the last path segment, so a filename "a/b/c.zip" becomes
        // "c.zip" directly inside appDir.
        return File(appDir, File(name).name)
    }

    /**
     * 模块是否已解压完毕
     */
    fun isPackageReady(packName: String): Boolean {
        if (TextUtils.isEmpty(packName)) {
            return false
        }
        val appDir = getMiniAppDir()
        // Ready means three listings of the extraction directory are each non-empty: entries
        // accepted by NameMatchFilter, PackageFileFilter and ZipFileFilter. listFiles returns null
        // for a missing or unreadable directory, which also gives false.
        val packDirFiles = appDir.listFiles(NameMatchFilter(packName))
        if (packDirFiles.isNullOrEmpty() || packDirFiles.size < 1) {
            return false
        }
        val packageFiles = appDir.listFiles(PackageFileFilter(packName))
        if (packageFiles.isNullOrEmpty() || packageFiles.size < 1) {
            return false
        }
        val fs = appDir.listFiles(ZipFileFilter())
        if (fs.isNullOrEmpty() || fs.size < 1) {
            return false
        }
        return true
    }

    /**
     * 模块列表是否不为空
     */
    fun hasPackages(): Boolean {
        return !(packages.isNullOrEmpty())
    }

    /**
     * 根据页面找到对应的模块
     */
    fun findPackageByPage(page: String): Package? {
        // Returns null for a blank html path or an unset package list.
        val htmlPath = page.getHtmlPath()
        if (htmlPath.isBlank()) {
            return null
        }
        val packs = packages ?: return null
        // First package in list order with a matching page; for example, htmlPath "pages/a.html"
        // matches an entry "pages/a".
        return packs.find { pack ->
            pack.pages?.find {
                // Page entries are compared after plugin URL rewriting, both sides without the
                // ".html" suffix.
                htmlPath.removeSuffix(".html") == activity.mAppConfig.replacePluginUrl(it)
                    .removeSuffix(".html")
            } != null
        }
    }
    /**
     * 检查功能模块，并根据情况下载压缩包、解压
     */
    internal fun checkAndDownloadPackage(pack: Package, callback: FinCallback<Package>) {
        // Local-assets applets skip the MD5 check and downloading and take the zip from the
        // activity's assets.
        if (FinAppState.isLocalAssetsApplet(FinAppState.finAppInfo)) {
            loadPackageFromAssets(pack, callback)
            return
        }
        val packageMd5 = pack.fileMd5
        val packageFile = getPackageFile(pack)
        // Downloads when the zip is missing, its MD5 can't be computed, or the hash differs from
        // the package record's fileMd5.
        val fileMd5 = getFileMd5(packageFile)
        if (!packageFile.exists()
            || fileMd5.isNullOrBlank()
            || packageMd5 != fileMd5
        ) {
            /// 包不存在或者校验MD5未通过
            callback.onProgress(0, "downloadSubpackage start")
            // Sends app info and package as JSON to the server process; the lambda itself returns
            // null.
            activity.invokeAidlServerApi("downloadSubpackage") {
                try {
                    downloadSubpackage(
                        gSon.toJson(appInfo), gSon.toJson(pack),
                        object : ApiCallback.AidlCallbackStub() {
                            override fun onSuccess(data: String?) {
                                // The file is looked up again after download, so unzipping starts
                                // only if the zip now exists at the expected path; otherwise error
                                // -1.
                                val packageFile2 = getPackageFile(pack)
                                if (packageFile2.exists()) {
                                    unzipPackage(pack, packageFile2, callback)
                                } else {
                                    callback.onError(
                                        -1,
                                        "Download subpackage file dose not exist"
                                    )
                                }
                            }

                            override fun onFailure(code: Int, message: String?) {
                                // The server's code and message are dropped in favour of -2.
                                callback.onError(-2, "Download subpackage failed")
                            }

                            // Cancellation forwards nothing, so the caller gets no final result in
                            // that case.
                            override fun onCancel() = Unit
                        }
                    )
                } catch (ex: Exception) {
                    // Exceptions raised while issuing the request map to -3 with the exception's
                    // message.
                    ex.printStackTrace()
                    callback.onError(-3, ex.localizedMessage)
                }
                null
            }
        } else {
            // 包存在并校验MD5通过
            if (isPackageReady(pack.name ?: "")) {
                // 已解压完毕
                callback.onSuccess(pack)
            } else {
                // 未解压完毕
                unzipPackage(pack, packageFile, callback)
            }
        }
    }

    /**
     * Adapts a single-package result to getPackages' list callback. Success yields a list holding
     * only the requested package, ignoring data, and every error is reported as -3 whatever the
     * original code.
     */
    private class PackageAssetsCallback(
        private val callback: FinCallback<List<Package>>,
        private val pack: Package
    ) : FinCallback<Package> {
        override fun onProgress(code: Int, message: String?) {
            callback.onProgress(code, message)
        }

        override fun onSuccess(data: Package?) {
            callback.onSuccess(listOf(pack))
        }

        override fun onError(code: Int, message: String?) {
            callback.onError(-3, message)
        }
    }

    /**
     * Turns the unzip result into a package result, passing error codes through unchanged and
     * ignoring progress.
     */
    private class ExtractCallback(
        private val callback: FinCallback<Package>,
        private val pack: Package
    ) : FinCallback<Unit?> {
        override fun onProgress(code: Int, message: String?) = Unit

        override fun onSuccess(data: Unit?) {
            callback.onSuccess(pack)
        }

        override fun onError(code: Int, message: String?) {
            callback.onError(code, message)
        }
    }

    /**
     * 解压模块
     */
    private fun unzipPackage(pack: Package, packageFile: File, callback: FinCallback<Package>) {
        // Progress code 1 marks extraction start, after code 0 marks download start in
        // checkAndDownloadPackage.
        callback.onProgress(1, "unzipPackageArchiveFile start")
        val extractCallback = ExtractCallback(callback, pack)
        val tempDir = getMiniAppDir()
        // Maps the archive's shared config entry to the per-package name, since every package
        // extracts into the same getMiniAppDir directory.
        val rewrites = mapOf(
            "__subPackageConfig.json" to pack.subPackageConfigJsonFileName
        )
        // The archive password comes from CertUtils with the app id; UnzipCallback reports under
        // the zip's file name to extractCallback.
        unzipFile(
            packageFile.absolutePath, tempDir.absolutePath,
            CertUtils.getPassword("miniprogram" + appInfo.appId), rewrites,
            UnzipCallback(
                packageFile.name, extractCallback
            )
        )
    }

    /**
     * Synchronized on this manager, so two callers can't run the synchronous lookup steps at once.
     */
    @Synchronized
    fun getPackages(page: String?, callback: FinCallback<List<Package>>) {
        FinAppTrace.d(TAG, "getPackages path : $page")
        // A null or blank page fails at once with -1.
        if (page.isNullOrBlank()) {
            callback.onError(-1, activity.getString(R.string.fin_applet_page_not_found))
            return
        }
        val miniAppDir = this.getMiniAppDir()
        val packages = this.packages
        // Without a package list the applet counts as single-package: success with an empty list
        // if the page file exists in the extraction directory, else -7.
        if (packages.isNullOrEmpty()) {
            val file = File(miniAppDir, page)
            if (file.exists()) {
                // 单模块页面
                callback.onSuccess(emptyList())
            } else {
                callback.onError(-7, "Page file dose not exist")
            }
            return
        }
        // 通过页面地址查找模块
        val pack = findPackageByPage(page)
        // -2 means no package lists this page.
        if (pack == null) {
            callback.onError(-2, activity.getString(R.string.fin_applet_package_not_found))
            return
        }
        FinAppTrace.d(TAG, "getPackages pack : $pack")
        // The app package and independent packages are fetched alone and report a one-item list.
        // Any other package is fetched only after the app package succeeds and reports both.
        if (pack.name == "__APP__" || pack.independent == true) {
            // app模块或独立模块
            checkAndDownloadPackage(pack, PackageAssetsCallback(callback, pack))
        } else {
            // 其它模块，需依赖app模块
            val appPackage = findAppPackage()
            if (appPackage == null) {
                // app模块不存在
                callback.onError(-4, "App package dose not exist")
            } else {
                // app模块存在
                checkAndDownloadPackage(appPackage, object : FinCallback<Package> {
                    override fun onProgress(code: Int, message: String?) {
                        callback.onProgress(code, message)
                    }

                    // Runs only once the app package is ready, so the page's package is never
                    // fetched before it.
                    override fun onSuccess(data: Package?) {
                        // 检查并下载模块，并加载和解压模块
                        checkAndDownloadPackage(
                            pack, PackagesLoadedCallback(
                                PackagesLoadedHolder(
                                    callback, pack, appPackage
                                )
                            )
                        )
                    }

                    override fun onError(code: Int, message: String?) {
                        // -5 marks an app package failure and keeps the original message.
                        callback.onError(-5, message)
                    }
                })
            }
        }
    }

    /**
     * 加载本地模块
     */
    internal fun loadPackageFromAssets(pack: Package, callback: FinCallback<Package>) {
        // An already-extracted package succeeds at once without touching assets.
        if (isPackageReady(pack.name ?: "")) {
            callback.onSuccess(pack)
        } else {
            val packageFile = getPackageFile(pack)
            // The asset is copied only when no zip exists yet; an existing zip is unzipped as is,
            // with no hash check.
            if (!packageFile.exists()) {
                try {
                    // The asset name is always "<name>.zip", even when the record's filename
                    // differs.
                    val fileName = pack.name + ".zip"

                    val inputStream = activity.assets.open(fileName)
                    copyStreamToFile(inputStream, packageFile.absolutePath)
                    /// 从本地 assets 文件复制到指定位置
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    // A copy failure ends with -1 and skips unzipping.
                    callback.onError(-1, ex.localizedMessage)
                    return
                }
            }
            // 本地模块解压
            unzipPackage(pack, packageFile, callback)
        }
    }
}
