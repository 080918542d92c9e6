/*
 * Forwards one activity result, with the stored request code, result code and data, to the native
 * APIs manager, then the web APIs manager, then each page in the container in child order. An
 * instance is called with the AppLoadManager it should deliver to.
 */
package app.applet.load

import android.content.Intent
import app.chat.PageView

/**
 * 页面结果的分发
 */
class ActivityResultDispatcher(private val requestCode: Int, private val resultCode: Int, val data: Intent?) : (AppLoadManager) -> Unit {
    override fun invoke(p1: AppLoadManager) {
        dispatchActivityResult(p1)
    }

    fun dispatchActivityResult(appLoadManager: AppLoadManager) {
        appLoadManager.apisManager.onActivityResult(requestCode, resultCode, data)
        appLoadManager.webApisManager.onActivityResult(requestCode, resultCode, data)
        val pageManager = appLoadManager.pageManager
        val numChildren = pageManager.pageCount()
        if (numChildren >= 1) {
            for (i in 0 until numChildren) {
                // The loop bound comes from pageCount(), and each child at those indexes is cast
                // to PageView; a child of any other type throws ClassCastException.
                val pageView = pageManager.container.getChildAt(i) as PageView
                pageView.onActivityResult(requestCode, resultCode, data)
            }
        }
    }
}
