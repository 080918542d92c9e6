/*
 * Keeps up to three page web views for an activity, each wired to a bridge handler and, when
 * preloading is on, loaded with the app package's view.html. The pool is filled at construction,
 * and each call to fillPool tops the list back up to three.
 */
package app.page.view.htmlweb

import app.applet.load.FinAppState
import app.chat.BridgeHandler
import app.util.getSourceDir
import app.util.getFileUriString
import app.util.readFileText
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import java.io.File

internal class FinPageWebViewPool(private val activity: FinAppHomeActivity) {

    val finPageWebViews: MutableList<FinPageWebView> by lazy { ArrayList<FinPageWebView>() }

    /**
     * The init block runs while this is still false, so views created at construction are never
     * preloaded.
     */
    var preloadEnabled: Boolean = false

    init {
        fillPool()
    }

    fun fillPool() {
        // With one view left, three minus one adds two new views; a list of three or more adds
        // none.
        val count = 3 - finPageWebViews.size
        if (count > 0) {
            for (i in 0 until count) {
                val finPageWebView = FinPageWebView(activity)
                finPageWebView.setJsHandler(BridgeHandler(finPageWebView))
                preloadViewHtml(finPageWebView)
                finPageWebViews.add(finPageWebView)
            }
        }
    }

    fun preloadViewHtml(finPageWebView: FinPageWebView) {
        if (!preloadEnabled) {
            return
        }
        if (!FinAppState.packageManager.hasPackages()) {
            return
        }
        FinAppState.finAppInfo.let {
            val storeName = it.finStoreConfig.storeName
            val frameworkVersion = it.frameworkVersion
            val appId = it.appId
            val sourceDir = getSourceDir(activity, storeName, frameworkVersion, appId)
            // The trailing separator marks the base as a directory, so relative paths in view.html
            // resolve inside sourceDir.
            val baseUrl = sourceDir.getFileUriString() + File.separator
            val contentFile = File(sourceDir, "view.html")
            // A missing file is only logged, and loading still goes ahead with whatever
            // readFileText returns.
            if (!contentFile.exists()) {
                FinAppTrace.d(
                    "WebViewManager",
                    "preLoadViewHtmlWhenSubPackagesLoad contentFile doesn't exist"
                )
            }
            finPageWebView.loadDataWithBaseURL(
                baseUrl,
                contentFile.readFileText(),
                "text/html",
                "UTF-8",
                null
            )
        }
    }
}
