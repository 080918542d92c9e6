package app.report.privatereport

import com.syvonix.lib.applet.client.FinAppTrace

private const val TAG = "PrivateReporter"

/**
 * Logs the stored last report time when invoked. It changes nothing.
 */
internal class LastReportTimeLogger(private val reportEventStrategy: PrivateReporter) : () -> Unit {

    override fun invoke() {
        FinAppTrace.d(TAG, "report lastReportTime : ${reportEventStrategy.lastReportTime}")
    }
}
