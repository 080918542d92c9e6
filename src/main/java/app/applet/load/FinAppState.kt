/*
 * Process-wide singleton holding the running applet's config, info, process, package manager and
 * web view pool, plus optional checkers, menu data, timing values and start parameters. The
 * lateinit fields must be assigned before they are read, or the read throws
 * UninitializedPropertyAccessException. isDomainAllowed reads appConfig, and preloadMenuImages can
 * read finAppInfo. initWebViewDataDirectory records processName once, and MenuImageLoader fetches
 * menu icons with bounded retries.
 */
package app.applet.load

import android.content.Context
import android.os.Build
import android.os.Process
import android.webkit.URLUtil
import android.webkit.WebView
import app.aidl.router.FinAppProcess
import app.api.check.ApiChecker
import app.domain.DomainCertStore
import app.domain.DomainChecker
import app.image.FileLoadCallback
import app.image.ImageLoader
import app.page.view.htmlweb.FinPageWebViewPool
import app.pkg.unzip.PackageManager2
import app.util.getProcessName
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.rest.model.MenuInfo
import java.io.File

/**
 * 小程序全局状态
 */
object FinAppState {
    /**
     * 小程序配置
     */
    @JvmField
    var finAppConfig: FinAppConfig = FinAppConfig.Builder().build()
    /**
     * 小程序信息
     */
    lateinit var finAppInfo: FinAppInfo
    lateinit var finAppProcess: FinAppProcess
    lateinit var appConfig: AppConfig
    lateinit var packageManager: PackageManager2
    internal lateinit var webViewManager: FinPageWebViewPool
    @JvmField
    var domainChecker: DomainChecker? = null
    @JvmField
    var apiChecker: ApiChecker? = null
    /**
     * 菜单信息
     */
    var menuInfo: MenuInfo? = null
    @JvmField
    var domainCertStore: DomainCertStore? = null

    var startTime = 0L
    var launchTime = 0L
    var loadTime = 0L
    var loaded = false
    var appOpenTime = 0L

    /**
     * start相关的参数
     */
    @JvmField
    var startParams: FinAppInfo.StartParams? = null
    @JvmField
    var launchParams: FinAppInfo.StartParams? = null

    @Volatile
    var processName: String? = null

    /**
     * Call this before the process creates any WebView. Android accepts the suffix only before
     * first WebView use; a later call throws, and the exception is caught and logged here.
     */
    fun initWebViewDataDirectory(context: Context) {
        // The suffix API exists only from API 28. Older versions return without setting
        // processName.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }

        // processName doubles as a done flag, so once it is set, later calls do nothing.
        if (processName == null) {
            val processName = getProcessName(context, Process.myPid()) ?: ""
            // If the lookup returns null (turned into "") or a blank name, the context's class
            // simple name is used as the suffix instead.
            val dataDirectorySuffix = if (processName.isBlank()) {
                context.javaClass.simpleName
            } else {
                processName
            }
            FinAppState.processName = dataDirectorySuffix
            FinAppTrace.d(TAG, "webViewDataDirectorySuffix : $dataDirectorySuffix")
            try {
                WebView.setDataDirectorySuffix(dataDirectorySuffix)
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e(TAG, "setDataDirectorySuffix : ${e.localizedMessage}")
            }
        }
    }

    fun preloadMenuImages(context: Context, menuInfo: MenuInfo?) {
        val loader = MenuImageLoader(context)
        // A null menuInfo, a null list, or null or blank item images are skipped. Each remaining
        // image gets its own retry counter.
        menuInfo?.list?.forEach { item ->
            var image = item?.image
            if (image.isNullOrBlank()) {
                return@forEach
            }
            // A relative path is joined to the store's apiServer by plain concatenation, with no
            // separator added. For example, server S and image /a.png give S/a.png.
            if (!URLUtil.isNetworkUrl(image)) {
                image = FinAppState.finAppInfo.finStoreConfig.apiServer + image
            }
            loader.loadMenuImage(image)
        }
    }

    fun isLocalAssetsApplet(finAppInfo: FinAppInfo): Boolean {
        return finAppInfo.appPath.isNullOrBlank()
                && finAppInfo.finStoreConfig.storeName == FinStoreConfig.LOCAL_ASSETS_FIN_STORE_NAME_MD5
    }

    /**
     * A null or blank domain is refused. Otherwise the domain must appear exactly in
     * appConfig.domains, and a null list counts as not allowed.
     */
    fun isDomainAllowed(domain: String?): Boolean {
        return if (domain.isNullOrBlank()) {
            false
        } else {
            val domains = appConfig.domains
            domains?.contains(domain) == true
        }
    }

    class MenuImageLoader(private val context: Context) {

        fun loadMenuImage(image: String) {
            // One counter is shared by all nested attempts for this image. Failures at counts 0, 1
            // and 2 retry, and a failure at 3 stops, so there are at most 4 attempts.
            var retryTimes = 0

            fun load() {
                ImageLoader.with(context).load(image, object : FileLoadCallback {
                    override fun onLoadSuccess(file: File) {
                        FinAppTrace.d(TAG, "loadMenuImage onLoadSuccess")
                    }

                    override fun onLoadFailure() {
                        FinAppTrace.d(TAG, "loadMenuImage onLoadFailure : $retryTimes")
                        if (retryTimes < 3) {
                            retryTimes++
                            load()
                        }
                    }
                })
            }

            load()
        }
    }

    private const val TAG = "FinAppDataSource"
}
