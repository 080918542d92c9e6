/*
 * Sends a private report after a random delay and retries failed sends on a fixed timer. Invoking
 * ReportTask builds a retry action and a request action, then a background task sleeps and fires
 * the request. The Retrofit callback either stores the returned report config and calls
 * onComplete, or schedules a retry 30 seconds later. Each retry re-invokes the same ReportTask, so
 * all attempts share its request object and retryTimes counter.
 */
package app.report.privatereport

import android.os.AsyncTask
import android.os.SystemClock
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import app.util.getSecondaryService
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.ReportConfig
import com.syvonix.lib.applet.rest.model.getResponseError
import kotlin.jvm.internal.Ref

internal class ReportTask(
    private val reporter: PrivateReporter,
    private val retryTimes: Ref.IntRef,
    private val req: PrivateReportReq,
    private val onComplete: LastReportTimeLogger
) : () -> Unit {
    /**
     * Sleeps on a thread-pool worker for the given number of milliseconds before sending, so that
     * worker stays blocked for the whole wait.
     */
    class DelayedReportTask(private val delay: Long, private val requestAction: ReportRequestAction) : AsyncTask<Any, Any, Any>() {
        override fun doInBackground(vararg params: Any): Any? {
            SystemClock.sleep(delay)
            requestAction.invoke()
            return null
        }
    }

    override fun invoke() {
        val retryAction = ReportRetryAction(this)
        val requestAction = ReportRequestAction(this, retryAction)
        // Spread the report over a random delay of up to 100 seconds
        val delay = (0L..100000L).random()
        FinAppTrace.d("PrivateReporter", "report delay : $delay")
        // THREAD_POOL_EXECUTOR lets delayed reports wait in parallel rather than queue on the
        // serial executor.
        DelayedReportTask(delay, requestAction).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    class ReportRequestAction(private val task: ReportTask, private val retryAction: ReportRetryAction) : () -> Unit {
        class RetryOnErrorTask(private val callback: ReportCallback) : AsyncTask<Any, Any, Any>() {
            override fun doInBackground(vararg params: Any?): Any? {
                // Both retry tasks wait a fixed 30 seconds before handing control to the retry
                // action.
                SystemClock.sleep(30000L)
                callback.requestAction.retryAction.invoke()
                return null
            }
        }

        class RetryOnFailureTask(private val callback: ReportCallback) : AsyncTask<Any, Any, Any>() {
            override fun doInBackground(vararg params: Any): Any? {
                SystemClock.sleep(30000L)
                callback.requestAction.retryAction.invoke()
                return null
            }
        }

        class ReportCallback(val requestAction: ReportRequestAction) : Callback<ApiResponse<ReportConfig>> {
            override fun onFailure(call: Call<ApiResponse<ReportConfig>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                FinAppTrace.e("PrivateReporter", "report error : ${t.localizedMessage}")
                RetryOnErrorTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)

            }

            override fun onResponse(
                call: Call<ApiResponse<ReportConfig>>,
                response: Response<ApiResponse<ReportConfig>>
            ) {
                if (response.isSuccessful) {
                    val body = response.body() as ApiResponse<ReportConfig?>
                    FinAppTrace.d("PrivateReporter", "report success")
                    // The returned config, which may be null, replaces the cached config before
                    // onComplete runs.
                    requestAction.task.reporter.reportConfigManager.updateReportConfigCache(body.data)
                    requestAction.task.onComplete()
                } else {
                    FinAppTrace.d("RestUtil", "response is not successful:$response")
                    val errorBody: String? = response.errorBody()?.string()
                    // Uses the error text parsed from the body, falling back to the raw body when
                    // that text is blank or missing; the Throwable is only logged.
                    val throwable = Throwable(errorBody.getResponseError()?.error?.ifBlank { errorBody } ?: errorBody)
                    FinAppTrace.e("PrivateReporter", "report error : ${throwable.localizedMessage}")
                    RetryOnFailureTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }

        override fun invoke() {
            FinAppTrace.d("PrivateReporter", "server : ${task.reporter.finStoreConfig.apiServer}\r\nreq : ${task.req}")
            val apiService = getSecondaryService()
            apiService.postPrivateReport(
                gSon.toJson(task.reporter.finStoreConfig), task.req,
                task.reporter.apmCompression
            ).enqueue(ReportCallback(this))
        }
    }

    class ReportRetryAction(private val task: ReportTask) : () -> Unit {
        override fun invoke() {
            // Retries only while the shared counter is negative, adding one per retry: starting at
            // -2, two retries run (-2 to -1, then -1 to 0), and the next failure sees 0 and calls
            // onComplete.
            if (task.retryTimes.element < 0) {
                FinAppTrace.d("PrivateReporter", "report onRetry")
                // resetData is called with the configured secret and crypt type before the request
                // is sent again.
                task.req.resetData(task.reporter.finStoreConfig.sdkSecret, task.reporter.finStoreConfig.cryptType)
                // Re-invoking schedules a fresh random delay of up to 100 seconds before the
                // retried request.
                task.invoke()
                task.retryTimes.element++
            } else {
                task.onComplete.invoke()
            }
        }
    }
}
