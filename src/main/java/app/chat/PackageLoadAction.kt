/*
 * Fetches the packages for the current page path with a .html suffix added. The fetch callbacks
 * drive the page layout's loading toast, its error views and the page injection. Because the class
 * is a function of AsyncScope, it can be passed where a block is expected, and invoking it simply
 * calls loadPackage. Each callback posts its view work to the activity's UI thread, so views are
 * only touched there.
 */
package app.chat

import app.applet.load.FinAppState
import app.async.AsyncScope
import app.util.appendHtmlSuffix
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package

/**
 * 加载包  param: [pageLayout] 当前小程序界面视图
 * */
internal class PackageLoadAction(
        private val pageLayout: PageLayout
) : (AsyncScope<PageLayout>) -> Unit {

    override fun invoke(itemLayout: AsyncScope<PageLayout>) {
        loadPackage(itemLayout)
    }

    /**
     * 包加载方法  param: [itemLayout] AsyncScope<PageLayout>
     * */
    fun loadPackage(itemLayout: AsyncScope<PageLayout>) {
        // This flag belongs to one loadPackage call. It makes the loading toast appear on the
        // first progress report only, not on each one.
        var showed = false
        FinAppState.packageManager.getPackages(pageLayout.path.appendHtmlSuffix(), object : FinCallback<List<Package>> {

            /**
             * 包加载成功方法 param [result] 加载结果
             * */
            override fun onSuccess(result: List<Package>) {

                pageLayout.activity.runOnUiThread {
                    pageLayout.toastView.hide()
                    pageLayout.pageEventHandler.notifyPackageLoad(result)
                    pageLayout.injectPageHtml()
                    pageLayout.hideErrorView()
                }

            }

            /**
             * 加载错误  param [ code ] 错误代码  [ message ] 错误信息
             * */
            override fun onError(code: Int, message: String?) {
                pageLayout.activity.runOnUiThread {
                    pageLayout.toastView.hide()
                    // Messages containing "Download failed" become the generic cannot-connect
                    // text. The two not-found messages, compared against the localized strings,
                    // open the error page instead. Any other message is shown as is, or as an
                    // empty string when it is null.
                    if (message?.contains("Download failed") == true) {
                        pageLayout.showError(pageLayout.context.getString(
                                R.string.fin_applet_network_cannot_connect))
                    } else if (message == pageLayout.activity.getString(
                                    R.string.fin_applet_page_not_found)) {
                        pageLayout.showErrorPage()
                    } else if (message == pageLayout.activity.getString(
                                    R.string.fin_applet_package_not_found)) {
                        pageLayout.showErrorPage()
                    } else {
                        pageLayout.showError(message ?: "")
                    }
                }
            }

            /**
             * 包加载进度，首次回调时显示加载提示
             * */
            override fun onProgress(code: Int, message: String?) {
                if (!showed) {
                    showed = true
                    pageLayout.activity.runOnUiThread {
                        // The toast takes a JSON argument, built here as {"title":"<loading
                        // text>"}.
                        pageLayout.toastView.showToast(true, StringBuilder()
                                .append("{\"title\":\"")
                                .append(pageLayout.activity.getString(R.string.fin_applet_loading))
                                .append("\"}").toString())
                    }
                }
            }

        })
    }
}
