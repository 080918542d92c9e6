/*
 * Posts one signed private report on a pool thread and routes the outcome. invoke starts an
 * AsyncTask that sleeps, then runs doReport, which enqueues the request. A successful response
 * feeds the returned ReportConfig into the reporter's config manager. A failure or unsuccessful
 * status schedules onRetry after a fixed 30 second sleep. retryTimes is a mutable counter shared
 * by reference that onRetry checks and updates.
 */
package app.report.privatereport

import android.os.AsyncTask
import android.os.SystemClock
import retrofit2.Call as ApiCall
import retrofit2.Callback as ApiCallback
import retrofit2.Response as HttpResponse
import app.util.getSecondaryService
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.getResponseError
import kotlin.jvm.internal.Ref

private const val TAG = "PrivateReporter"

/**
 * Sends a single report request after a random delay.
 */
internal class ScheduleReportAction(
    private val reporter: PrivateReporter,
    private val retryTimes: Ref.IntRef,
    private val req: PrivateReportReq
) : () -> Unit {

    override fun invoke() {
        // When its condition holds, onRetry refreshes the request data through resetData with the
        // current secret and crypt type, then calls invoke again, which draws a new random delay.
        val onRetry = {
            if (retryTimes.element < 0) {
                FinAppTrace.d(TAG, "singleReport onRetry")
                req.resetData(reporter.finStoreConfig.sdkSecret, reporter.finStoreConfig.cryptType)
                invoke()
                retryTimes.element++
            }
        }

        // Sends the serialized store config together with the request and the compression setting;
        // enqueue returns at once and the callbacks run later.
        val doReport = {
            getSecondaryService()
                .postPrivateReport(gSon.toJson(reporter.finStoreConfig), req, reporter.apmCompression)
                .enqueue(object : ApiCallback<ApiResponse<ReportConfig>> {
                    override fun onFailure(call: ApiCall<ApiResponse<ReportConfig>>, t: Throwable) {
                        FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        FinAppTrace.e(TAG, "singleReport error : ${t.localizedMessage}")
                        // Sleeping on a pool thread keeps the 30 second wait off the callback
                        // thread.
                        object : AsyncTask<Any, Any, Any>() {
                            override fun doInBackground(vararg params: Any): Any? {
                                SystemClock.sleep(30000L)
                                onRetry()
                                return null
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                    }

                    override fun onResponse(
                        call: ApiCall<ApiResponse<ReportConfig>>,
                        response: HttpResponse<ApiResponse<ReportConfig>>
                    ) {
                        if (response.isSuccessful) {
                            // The body is cast so that its data may be null; that data is handed
                            // to updateReportConfigCache as it is.
                            val apiResponse = response.body() as ApiResponse<ReportConfig?>
                            FinAppTrace.d(TAG, "singleReport success $req")
                            reporter.reportConfigManager.updateReportConfigCache(apiResponse.data)
                        } else {
                            FinAppTrace.d("RestUtil", "response is not successful:$response")
                            val errorBody = response.errorBody()?.string()
                            // Prefer the server's error text, fall back to the raw error body
                            val errorMsg = getResponseError(errorBody)?.error
                                ?.let { if (it.isBlank()) errorBody else it }
                                ?: errorBody
                            // For a parsed error of "quota" the message is "quota"; a blank or
                            // null parsed error falls back to the raw body, which itself may be
                            // null.
                            val throwable = Throwable(errorMsg)
                            FinAppTrace.e(TAG, "singleReport error : ${throwable.localizedMessage}")
                            object : AsyncTask<Any, Any, Any>() {
                                override fun doInBackground(vararg params: Any): Any? {
                                    SystemClock.sleep(30000L)
                                    onRetry()
                                    return null
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        }
                    }
                })
        }

        // Delay in milliseconds, drawn uniformly from 0 to 100000 inclusive, so each send waits up
        // to 100 seconds.
        val delay = (0L..100000L).random()
        FinAppTrace.d(TAG, "singleReport delay : $delay")
        object : AsyncTask<Any, Any, Any>() {
            override fun doInBackground(vararg params: Any): Any? {
                // The blocking sleep runs on THREAD_POOL_EXECUTOR, so concurrent sends each hold a
                // pool thread for their whole delay.
                SystemClock.sleep(delay)
                doReport()
                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
