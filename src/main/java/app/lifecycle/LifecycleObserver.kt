package app.lifecycle

/**
 * 观察 BaseActivity 的生命周期，由 LifecycleRegistry 分发
 */
interface LifecycleObserver {
    /**
     * There are no default bodies, so each observer implements all six.
     */
    fun onCreate()

    fun onStart()

    fun onResume()

    fun onPause()

    fun onStop()

    fun onDestroy()
}
