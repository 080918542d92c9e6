/*
 * Each call receives a tick count and the executor running it. When the service reports ready, it
 * clears serviceLoading and shuts the executor down. Otherwise it asks the service to load its
 * HTML again; the count only appears in the log.
 */
package app.applet.load

import com.syvonix.lib.applet.client.FinAppTrace
import java.util.concurrent.ScheduledExecutorService

/**
 * 轮询服务是否加载完成
 */
class ServiceLoadPoller(private val appLoadManager: AppLoadManager): (Long, ScheduledExecutorService) -> Unit {
    override fun invoke(p1: Long, p2: ScheduledExecutorService) {
        poll(p1, p2)
    }

    fun poll(count: Long, executorService: ScheduledExecutorService) {
        FinAppTrace.d(TAG, "loadService() period count : $count, isServiceReady : ${appLoadManager.appService.serviceReady}")
        if (appLoadManager.appService.serviceReady) {
            appLoadManager.serviceLoading = false
            executorService.shutdown()
            return
        }
        appLoadManager.appService.loadServiceHtml()
    }

    companion object {
        private const val TAG = "AppLoadManager"
    }
}
