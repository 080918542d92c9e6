/*
 * Tells the app service the applet entered the background in hang mode, addressed to the current
 * page's web view id.
 */
package app.applet.load

/**
 * 切换后台的通知
 */
object BackgroundNotifier : (AppLoadManager) -> Unit {
    override fun invoke(p1: AppLoadManager) {
        p1.appService.subscribeHandler2("onAppEnterBackground", "{\"mode\":\"hang\"}", p1.pageManager.currentWebViewId())
    }
}
