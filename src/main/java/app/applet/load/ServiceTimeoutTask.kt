/*
 * Records a start failure if the service still isn't ready when this runs. It clears
 * serviceLoading either way.
 */
package app.applet.load

/**
 * 超时
 */
class ServiceTimeoutTask(private val appLoadManager: AppLoadManager): () -> Unit {
    override fun invoke() {
        if (!appLoadManager.appService.serviceReady) {
            appLoadManager.recordStartFailure("Load service timeout")
        }
        appLoadManager.serviceLoading = false
    }
}
