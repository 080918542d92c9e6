/*
 * Handles the "uploadFile" applet call. It checks the target URL against the runtime's allowed
 * upload domains, resolves the applet's file path to a local file, and POSTs that file as a
 * multipart form together with any formData fields. The OkHttp call is stored in requests under
 * the taskId, or under a timestamp when none is given, so cancelTask and onDestroy can cancel it;
 * progress reports stop once the entry is gone. Progress, response headers and the final result or
 * failure are all posted through BaseApi.HANDLER, and the entry is removed from requests when the
 * call finishes.
 */
package api.download

import android.content.Context
import android.text.TextUtils
import app.api.check.ApiManager2
import app.api.check.ApiTag
import app.applet.load.FinAppState
import app.task.HttpUtil
import app.task.ProgressListener
import app.task.ProgressRequestBody
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

class UploadFileApi(
    context: Context, val apiListener: ApiTag
) : BaseApi(context) {

    /**
     * Holds live calls keyed by taskId or by a timestamp key; an entry being present here is what
     * lets progress events reach the activity.
     */
    val requests = ConcurrentHashMap<String, Call>()

    /**
     * The call is cancelled before its entry is removed, so a running upload ends in onFailure,
     * which OkHttp also calls for canceled calls, and the applet still gets onFail; an unknown id
     * does nothing.
     */
    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "uploadFile"
        )
    }

    /**
     * A missing domain checker, an empty filePath or an empty name ends in callback.onFail without
     * sending a request, while a rejected domain is reported through illegalDomain instead.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        val fileManager = FinAppState.domainChecker
        if (fileManager == null) {
            callback.onFail()
            return
        }
        val upload = fileManager.appRuntimeDomain?.service?.upload
        // upload may be null when the runtime has no service config, and checkDomain decides what
        // that means.
        val checkDomainResult = fileManager.checkDomain("upload", upload, url)
        if (!checkDomainResult.isLegal()) {
            illegalDomain(callback, event, checkDomainResult)
            return
        }
        var filePath = param.optString("filePath")
        val name = param.optString("name")
        val header = param.optJSONObject("header")
        val formData = param.optJSONObject("formData")
        val taskId = param.optString("taskId")
        // Both values must be non-empty because name becomes the form field that carries the file
        // part.
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(name)) {
            if (filePath.startsWith("finfile://usr/")) {
                filePath = (apiListener as ApiManager2).config.getUserDataFileAbsolutePath(context, filePath)
            } else if (filePath.startsWith("finfile://")) {
                filePath = (apiListener as ApiManager2).config.getFinFileAbsolutePath(context, filePath)
            } else {
                // A file: or plain path is read only from the applet's own folders.
                filePath = (apiListener as ApiManager2).config.getLocalFileAbsolutePath(context, filePath.removePrefix("file:"))
            }
            // Each formData value becomes a plain text part with no filename or media type, and
            // all of them are added before the file part.
            val map = HttpUtil.toMap(formData)
            val headers = HttpUtil.toMap(header).toHeaders()
            val file = File(filePath)
            val bodyBuilder = MultipartBody.Builder()
            bodyBuilder.setType(MultipartBody.FORM)
            map.forEach { (key, value) ->
                bodyBuilder.addPart(
                    MultipartBody.Part.createFormData(
                        key,
                        null,
                        value.toRequestBody(null)
                    )
                )
            }
            val fileName = file.name
            // Every file part is labeled image/jpeg, whatever the file's extension.
            val fileType = "image/jpeg"
            bodyBuilder.addPart(
                MultipartBody.Part.createFormData(
                    name,
                    fileName,
                    file.asRequestBody(fileType.toMediaTypeOrNull())
                )
            )
            val builder = Request.Builder().headers(headers)
            builder.url(url)
            val body = bodyBuilder.build()

            val progressRequestBody = ProgressRequestBody(body, object : ProgressListener {
                private var lastUpdate = 0L
                override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                    // Report at most once every 200 ms, but always report completion
                    if (System.currentTimeMillis() - lastUpdate < 200 && !done) {
                        return
                    }
                    lastUpdate = System.currentTimeMillis()
                    // When taskId is empty the call is stored under a timestamp key, so this
                    // lookup fails and no progress is sent; once cancelTask removes the entry,
                    // updates stop as well.
                    if (!requests.containsKey(taskId)) {
                        return
                    }
                    val map = mutableMapOf<String, Any>()
                    map["taskId"] = taskId
                    // The percentage comes from integer Long division, so 512 of 2048 bytes gives
                    // 25 and 2047 of 2048 gives 99.
                    map["progress"] = (100 * bytesWritten / contentLength)
                    map["totalBytesSent"] = bytesWritten
                    map["totalBytesExpectedToSend"] = contentLength
                    BaseApi.HANDLER.post {
                        (context as FinAppHomeActivity).subscribeHandler(
                            "onTaskProgressUpdate",
                            gSon.toJson(map),
                            0,
                            null
                        )
                    }
                }
            })

            builder.method("POST", progressRequestBody)
            val call = HttpUtil.getClient().newCall(builder.build())
            // Without a taskId, the current milliseconds serve as the key so that onDestroy can
            // still cancel the call.
            val requestKey = if (taskId.isEmpty()) {
                System.currentTimeMillis().toString()
            } else {
                taskId
            }
            requests[requestKey] = call
            call.enqueue(object : Callback {
                // Runs for network errors and canceled calls alike, and the entry is removed
                // afterward so any later progress check fails.
                override fun onFailure(call: Call, e: IOException) {
                    BaseApi.HANDLER.post {
                        callback.onFail()
                    }
                    requests.remove(requestKey)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        // Collect the response headers as name -> value pairs
                        val responseHeaders = response.headers
                        val headerMap = (0 until responseHeaders.size).map {
                            responseHeaders.name(it) to responseHeaders.value(it)
                        }.toMap()
                        // The headers are posted before the result, so the applet sees
                        // onTaskHeadersReceived ahead of onSuccess.
                        BaseApi.HANDLER.post {
                            (context as FinAppHomeActivity).subscribeHandler(
                                "onTaskHeadersReceived",
                                gSon.toJson(
                                    mapOf(
                                        "taskId" to taskId,
                                        "header" to headerMap
                                    )
                                ),
                                0,
                                null
                            )
                        }
                        val result = JSONObject()
                        result.put("statusCode", response.code)
                        // The whole response body is read into one string here, and a read failure
                        // lands in the IOException branch.
                        result.put("data", response.body!!.string())
                        BaseApi.HANDLER.post {
                            callback.onSuccess(result)
                        }
                    } catch (e: JSONException) {
                        FinAppTrace.e("InnerApi", "uploadFile assemble result exception!")
                        BaseApi.HANDLER.post {
                            callback.onFail()
                        }
                    } catch (e: IOException) {
                        FinAppTrace.e("InnerApi", "uploadFile read response exception!")
                        BaseApi.HANDLER.post {
                            callback.onFail()
                        }
                    }
                    // Reached after success and after either caught exception, so the entry never
                    // outlives the response.
                    requests.remove(requestKey)
                }
            })
        } else {
            callback.onFail()
        }
    }

    /**
     * Cancels every outstanding upload, each of which then reports onFail through onFailure, and
     * empties the map so no further progress is posted.
     */
    override fun onDestroy() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }
}
