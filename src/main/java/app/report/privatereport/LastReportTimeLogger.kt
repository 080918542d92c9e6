/*
 * Writes the reporter's current last report time to the debug trace each time it is invoked.
 */
package app.report.privatereport

import com.syvonix.lib.applet.client.FinAppTrace

private const val TAG = "PrivateReporter"

internal class LastReportTimeLogger(private val privateReporter: PrivateReporter) : () -> Unit {

    override fun invoke() {
        FinAppTrace.d(TAG, "report lastReportTime : ${privateReporter.lastReportTime}")
    }
}
