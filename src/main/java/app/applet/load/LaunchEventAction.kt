/*
 * Records an applet start event over AIDL. Invoking the action asks the host activity to run
 * LaunchEventRecorder against the AIDL server. The recorder sends the applet's identity, framework
 * version, API server, launch duration, start type and path.
 */
package app.applet.load

import app.aidl.router.FinAppAidlServer
import com.syvonix.lib.applet.client.FinAppTrace

internal class LaunchEventAction constructor(
    private val host: AppLoadManager,
    private val startType: String?,
    private val path: String?,
) : () -> Unit {
    override fun invoke() {
        host.activity.invokeAidlServerApi("recordAppletStartEvent", LaunchEventRecorder())
    }

    inner class LaunchEventRecorder : (FinAppAidlServer) -> Unit {
        override fun invoke(server: FinAppAidlServer) {
            try {
                // Duration is measured from the later of the two start stamps: startTime 1000,
                // launchTime 1200 and loadTime 1800 give 1800 - 1200 = 600.
                val launchStart = maxOf(FinAppState.startTime, FinAppState.launchTime)
                FinAppTrace.d(
                    "FinAppDataSource",
                    "getAppLaunchDuration  : ${FinAppState.startTime}, ${FinAppState.launchTime}, $launchStart"
                )
                server.recordAppletStartEvent(
                    host.finAppInfo.appId,
                    host.finAppInfo.appVersion,
                    host.finAppInfo.sequence,
                    host.finAppInfo.isGrayVersion,
                    host.frameworkVersion,
                    host.finAppInfo.groupId,
                    host.activity.finStoreConfig.apiServer,
                    FinAppState.loadTime - launchStart,
                    "",
                    System.currentTimeMillis(),
                    startType,
                    path
                )
            } catch (e: Exception) {
                // Exceptions are printed and swallowed, so a failed recording does not reach the
                // caller.
                e.printStackTrace()
            }
        }
    }
}
