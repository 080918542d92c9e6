/*
 * Starts the report task as soon as a loaded report config allows reporting, and otherwise does
 * nothing.
 */
package app.report.privatereport

import com.syvonix.lib.applet.modules.report.model.ReportConfigCache

internal class ReportConfigListener(private val task: ReportTask) : ReportConfigManager.ConfigCallback {
    override fun onReportConfigLoaded(reportConfigCache: ReportConfigCache) {
        if (reportConfigCache.reportable) {
            task.invoke()
        }
    }
}
