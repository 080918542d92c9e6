/*
 * Runs the scheduled single-report action only when the loaded configuration marks reporting as
 * allowed.
 */
package app.report.privatereport

import com.syvonix.lib.applet.modules.report.model.ReportConfigCache

internal class ReportableFilter(private val action: ScheduleReportAction) : ReportConfigManager.ConfigCallback {
    override fun onReportConfigLoaded(reportConfigCache: ReportConfigCache) {
        if (reportConfigCache.reportable) {
            action.invoke()
        }
    }
}
