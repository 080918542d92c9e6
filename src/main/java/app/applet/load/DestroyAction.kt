/*
 * Tears down the native APIs manager, then the web APIs manager, then the page manager, in that
 * order.
 */
package app.applet.load

/**
 * 销毁自身
 */
object DestroyAction : (AppLoadManager) -> Unit {
    override fun invoke(p1: AppLoadManager) {
        p1.apisManager.onDestroy()
        p1.webApisManager.onDestroy()
        p1.pageManager.destroy()
    }
}
