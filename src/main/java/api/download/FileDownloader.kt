/*
 * Downloads a URL into a temporary file and reports headers, progress and the final result.
 * download validates the URL, checks it against the runtime download domain list and needs a temp
 * directory, then enqueues an OkHttp call whose network interceptor feeds throttled progress
 * events. Each Call is stored in requests under its taskId, or under a timestamp when none is
 * given, so cancelTask and cancelAllTask can stop it. The completion callbacks remove that entry
 * again. Headers and progress go to the activity's subscribeHandler, while the outcome goes to the
 * ICallback.
 */
package api.download

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import app.api.check.ApiTag
import app.async.AsyncRunner
import app.applet.load.FinAppState
import app.task.ExtensionUtil
import app.task.HttpUtil
import app.task.ProgressListener
import app.task.ProgressListenerWrapper
import app.util.closeQuietly
import app.util.getFileSuffix
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

class FileDownloader(private val context: Context, private val mApiListener: ApiTag) {

    /**
     * Read and written from the caller's thread, OkHttp worker threads and cancel calls, hence a
     * concurrent map.
     */
    private val requests: ConcurrentHashMap<String, Call> = ConcurrentHashMap()

    /**
     * A cancelled call ends in onFailure or in an IOException while reading the body, and both
     * paths report callback.onFail; an id not in the map does nothing.
     */
    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    fun cancelAllTask() {
        // ConcurrentHashMap iteration does not throw while completion callbacks remove entries at
        // the same time.
        for (call in requests.values) {
            call.cancel()
        }
        requests.clear()
    }

    fun download(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        // The checks run in order and each failure returns early; a blank url fails without an
        // error message.
        if (url.isNullOrBlank()) {
            callback.onFail()
            return
        }

        if (Patterns.WEB_URL.matcher(url).matches().not()) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }

        // Without a domain checker the domain check cannot run, so the download is refused.
        val finDomainChecker = FinAppState.domainChecker
        if (finDomainChecker == null) {
            callback.onFail()
            return
        }
        val runtimeDomain = finDomainChecker.appRuntimeDomain
        // Either link in this chain may be null, and a null list is passed on to checkDomain as
        // is.
        val legalDomainList = runtimeDomain?.service?.download
        val illegalDomainInfo =
            finDomainChecker.checkDomain("download", legalDomainList, url)

        if (illegalDomainInfo.isLegal().not()) {
            illegalDomain(callback, event, illegalDomainInfo)
            return
        }

        // The downloaded file is written into this directory, so an empty path stops the download
        // before any request is made.
        val tempDir = mApiListener.appConfig.getMiniAppTempPath(context)
        if (TextUtils.isEmpty(tempDir)) {
            callback.onFail()
            return
        }
        val taskId = param.optString("taskId")
        val headers = HttpUtil.toMap(param.optJSONObject("header")).toHeaders()
        val request: Request = Request.Builder().headers(headers).url(url).build()
        // A fresh builder per download keeps the progress interceptor tied to this taskId;
        // OkHttp's newBuilder shares the base client's connection pool and dispatcher.
        val httpClient = HttpUtil.getClient().newBuilder()
            .also {
                it.addNetworkInterceptor(
                    ProgressListenerWrapper(
                        object : ProgressListener {
                            // A new listener is made for each download, so this starts at 0 and
                            // the first callback always passes the throttle.
                            private var lastProgressTime = 0L
                            override fun onProgress(
                                bytesSent: Long,
                                totalBytesSent: Long,
                                isDone: Boolean
                            ) {
                                // report progress at most every 200 ms until the transfer is done
                                if (System.currentTimeMillis() - lastProgressTime < 200 && isDone == false) {
                                    return
                                }
                                lastProgressTime = System.currentTimeMillis()

                                // Progress stops once the task is cancelled or finished. When no
                                // taskId was given the map key is a timestamp, so this check fails
                                // and no progress is sent.
                                if (requests.containsKey(taskId) == false) {
                                    return
                                }
                                val res = mutableMapOf<String, Any>("taskId" to taskId)
                                // Integer percentage, e.g. 512 of 2048 bytes gives 25; an empty
                                // or unknown total reports 0.
                                res["progress"] = if (totalBytesSent > 0) bytesSent * 100 / totalBytesSent else 0L
                                res["totalBytesSent"] = bytesSent
                                res["totalBytesExpectedToSend"] = totalBytesSent
                                // Progress arrives on the network thread and is posted through
                                // AsyncRunner; the cast requires context to be a
                                // FinAppHomeActivity.
                                AsyncRunner.runOnUiThread(context) {
                                    (context as FinAppHomeActivity).subscribeHandler(
                                        "onTaskProgressUpdate",
                                        gSon.toJson(res), 0, null
                                    )
                                }
                            }
                        })
                )
            }
            .build()
        val call = httpClient.newCall(request)
        // The id used for the map: the caller's taskId, or the current millis when it is empty.
        val requestId =
            if (taskId.isNullOrEmpty()) System.currentTimeMillis().toString() else taskId
        // A second download with the same taskId replaces the stored Call.
        requests[requestId] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Runs on an OkHttp worker thread, so the failure is posted through AsyncRunner
                // before the entry is removed.
                AsyncRunner.runOnUiThread(context) { callback.onFail() }
                requests.remove(requestId)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseHeaders = response.headers
                val headerMap =
                    List(responseHeaders.size) { responseHeaders.name(it) to responseHeaders.value(it) }.toMap()
                // The headers event is sent before the body is read, so it comes ahead of the
                // final result.
                AsyncRunner.runOnUiThread(context) {
                    (context as FinAppHomeActivity).subscribeHandler(
                        "onTaskHeadersReceived", gSon.toJson(
                            mapOf(
                                "taskId" to taskId,
                                "header" to headerMap
                            )
                        ), 0, null
                    )
                }
                var file: File? = null
                var fos: FileOutputStream? = null
                var inputStream: InputStream? = null
                try {
                    // The suffix comes from the URL path first; an empty result counts as missing.
                    var urlSuffix: String? = getFileSuffix(response.request.url.encodedPath)
                    if (urlSuffix.isNullOrEmpty()) {
                        urlSuffix = null
                    }
                    if (urlSuffix == null) {
                        // fall back to the extension of the response content type
                        val contentType = response.body?.contentType()?.toString() ?: ""
                        urlSuffix = ".${ExtensionUtil.getExtension(contentType) ?: ""}"
                    }
                    // The name is tmp_, then the current millis, then the suffix.
                    file = File(tempDir, "tmp_${System.currentTimeMillis()}$urlSuffix")
                    val fileReader = ByteArray(4096)
                    // The body is copied through a 4 KB buffer until read returns -1.
                    val `is` = response.body!!.byteStream()
                    inputStream = `is`
                    fos = FileOutputStream(file)
                    var read: Int = inputStream.read(fileReader)
                    while (read >= 0) {
                        fos.write(fileReader, 0, read)
                        read = inputStream.read(fileReader)
                    }
                    fos.flush()
                } catch (e: IOException) {
                    // Any read or write failure drops the file, so the result below reports
                    // failure.
                    file = null
                } finally {
                    closeQuietly(inputStream, fos)
                }
                // The status code is not checked: any response whose body was saved is reported as
                // success together with its statusCode.
                val statusCode = response.code
                val tempFileName = file?.let { "finfile://${file.name}" }
                AsyncRunner.runOnUiThread(context) {
                    if (tempFileName.isNullOrBlank() == false) {
                        val onSuccessJson = JSONObject()
                        try {
                            onSuccessJson.put("statusCode", statusCode)
                            onSuccessJson.put("tempFilePath", tempFileName)
                            callback.onSuccess(onSuccessJson)
                            // Returning here skips the onFail below, which is reached on a missing
                            // file or a JSON error.
                            return@runOnUiThread
                        } catch (e: JSONException) {
                            FinAppTrace.e("DownloadModuleHandler", "downloadFile assemble result exception!")
                        }
                    }
                    callback.onFail()
                }
                // The entry is removed after the result is posted, so a later cancelTask for this
                // id does nothing.
                requests.remove(requestId)
            }

        })
    }
}
