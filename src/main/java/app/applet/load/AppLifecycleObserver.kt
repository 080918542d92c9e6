/*
 * Forwards Activity lifecycle callbacks to AppLoadManager. Start enters the foreground, resume
 * refreshes the APIs, pause pauses them, stop enters the background, and destroy hands
 * DestroyAction to runWhenReady.
 */
package app.applet.load

import app.lifecycle.LifecycleObserver

/**
 * 把 Activity 的生命周期同步给小程序服务与 API
 */
class AppLifecycleObserver(private val owner: AppLoadManager) : LifecycleObserver {
    override fun onCreate() {
    }

    override fun onStart() {
        owner.enterForegroundEmpty()
    }

    override fun onResume() {
        owner.refreshApis()
    }

    override fun onPause() {
        owner.pauseApis()
    }

    override fun onStop() {
        owner.enterBackground()
    }

    override fun onDestroy() {
        owner.runWhenReady(DestroyAction)
    }
}
