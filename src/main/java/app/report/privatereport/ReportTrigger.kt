/*
 * Acts as the ConfigCallback that decides whether a batch of pending events is uploaded once
 * settings are loaded. Events are sent when their count has reached the threshold, when nothing
 * has been reported before, or when the report interval has passed since the last report.
 * Otherwise the batch is held back.
 */
package app.report.privatereport

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache
import com.syvonix.lib.applet.modules.report.model.toEvent

private const val TAG = "PrivateReporter"

internal class ReportTrigger(
    private val privateReporter: PrivateReporter,
    private val reportCount: Int,
    private val reportEvents: List<ReportEvent>
) :
    ReportConfigManager.ConfigCallback {

    override fun onReportConfigLoaded(reportConfigCache: ReportConfigCache) {
        FinAppTrace.d(TAG, "checkReport reportConfigCache : $reportConfigCache")
        // The time check applies only below the threshold. For example, a count of 30 against 100,
        // with the last report one hour ago and a 12-hour interval, returns without reporting.
        if (reportCount < reportConfigCache.reportCountThreshold) {
            FinAppTrace.d(TAG, "checkReport lastReportTime : ${privateReporter.lastReportTime}")
            // A lastReportTime of zero or less means nothing was reported yet, so the batch goes
            // out.
            if (privateReporter.lastReportTime > 0L) {
                val i = System.currentTimeMillis() - privateReporter.lastReportTime
                FinAppTrace.d(TAG, "checkReport interval : ${i}")
                if (i < reportConfigCache.reportInterval) {
                    FinAppTrace.d(TAG, "checkReport interval : ${i}, ${reportConfigCache.reportInterval}")
                    return
                }
            }
        }
        reportEvents(reportEvents)
    }

    private fun reportEvents(reportEvents: List<ReportEvent>) {
        // Both the stored entities and their converted events are passed on.
        privateReporter.reportEvents(reportEvents, reportEvents.map(ReportEvent::toEvent))
    }
}
