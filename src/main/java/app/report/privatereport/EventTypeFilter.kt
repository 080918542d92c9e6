/*
 * Decides whether a recorded event's type is enabled for reporting. Once the report configuration
 * is loaded, it passes true to the callback only if the configured message types contain the
 * event's type.
 */
package app.report.privatereport

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.report.model.ReportConfigCache

private const val TAG = "PrivateReporter"

internal class EventTypeFilter(private val event: ReportEvent, private val resultCallback: (Boolean) -> Unit) : ReportConfigManager.ConfigCallback {
    override fun onReportConfigLoaded(reportConfigCache: ReportConfigCache) {
        val eventType = event.eventType
        val enableReportTypes = reportConfigCache.reportMsgTypes
        FinAppTrace.d(TAG, "onCheckEventType $eventType, $enableReportTypes")
        resultCallback.invoke(enableReportTypes.contains(eventType))
    }
}
