/*
 * Forwards the host's resume and pause to the page's resumePage and pausePage. The other lifecycle
 * callbacks do nothing.
 */
package app.sdk.lib.core.view.swipeback

import app.chat.PageView

/**
 * 页面跟随 Activity 的前后台切换暂停、恢复视频
 */
class LifecycleObserver(private val page: PageView) : app.lifecycle.LifecycleObserver {
    override fun onCreate() {
    }

    override fun onStart() {
    }

    override fun onResume() {
        page.resumePage()
    }

    override fun onPause() {
        page.pausePage()
    }

    override fun onStop() {
    }

    override fun onDestroy() {
    }
}
