/*
 * Carries out the applet "request" call: it checks the target URL against the runtime domain
 * rules, builds an OkHttp request from the JSON parameters and runs it asynchronously. Each
 * running call is kept in a shared map under its taskId, or a timestamp when none is given, so
 * that cancelTask and onDestroy can cancel it. The response callbacks remove that entry once they
 * finish. Results, header events and failures are posted to BaseApi.HANDLER before the callback or
 * host activity is touched.
 */
package api.download

import android.content.Context
import android.text.TextUtils
import app.applet.load.FinAppState
import app.task.HttpUtil
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers.Companion.toHeaders
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

class RequestApi(context: Context) : BaseApi(context) {

    /**
     * Keys are the caller's taskId or, without one, the millisecond time of the call; the map is
     * concurrent because OkHttp callbacks remove entries off the calling thread.
     */
    val requests = ConcurrentHashMap<String, Call>()

    /**
     * An unknown taskId does nothing; a cancelled enqueued call is reported through onFailure,
     * which removes the key again.
     */
    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    override fun apis(): Array<String> {
        return arrayOf(
                "request"
        )
    }

    /**
     * Any failed step before enqueue calls callback.onFail directly on the calling thread, without
     * the handler.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        try {
            val url = param.optString("url")
            val fileManager = FinAppState.domainChecker
            // With no domain checker, no request is built at all.
            if (fileManager == null) {
                callback.onFail()
                return
            }
            val service = fileManager.appRuntimeDomain?.service
            // The URL is checked against the service's request domain list; an illegal result is
            // reported through illegalDomain and stops here.
            val checkDomainResult = fileManager.checkDomain("request", service?.request, url)
            if (!checkDomainResult.isLegal()) {
                illegalDomain(callback, event, checkDomainResult)
                return
            }
            val header = param.optJSONObject("header")
            val data = param.optString("data")
            val responseType = param.optString("responseType")
            val headers = HttpUtil.toMap(header).toHeaders()
            val builder = Request.Builder().headers(headers)
            var method = param.optString("method")
            val taskId = param.optString("taskId")
            // Missing or empty method becomes GET; the check on the next line is case sensitive,
            // so "get" takes the body branch.
            if (TextUtils.isEmpty(method)) {
                method = "GET"
            }
            if (method == "GET") {
                // header() replaces any User-Agent the caller supplied, since it sets rather than
                // adds.
                builder.header(
                        "User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36"
                )
                builder.url(url)
                // GET gets no body because OkHttp rejects a body on GET.
                builder.method(method, null as RequestBody?)
            } else {
                // Only the lowercase key "content-type" is read; absent, empty or unparsable
                // values leave the body without a media type.
                val contentType = header?.optString("content-type") ?: ""
                val mediaType = if (!TextUtils.isEmpty(contentType)) {
                    contentType.toMediaTypeOrNull()
                } else null
                // Empty data still yields a body of zero bytes.
                val requestBody = data.toRequestBody(mediaType)
                builder.header(
                        "User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36"
                )
                builder.url(url)
                builder.method(method, requestBody)
            }
            val call = HttpUtil.newCall(builder.build())
            // With an empty taskId, a call started at 1700000000000 ms is stored under
            // "1700000000000".
            val requestKey = if (taskId.isEmpty()) {
                System.currentTimeMillis().toString()
            } else {
                taskId
            }
            requests[requestKey] = call
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    BaseApi.HANDLER.post {
                        callback.onFail()
                        FinAppTrace.e("RequestModule", "request onFailure : ${e.localizedMessage}")
                    }
                    requests.remove(requestKey)
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        val result = JSONObject()
                        result.put("statusCode", response.code)
                        val body = response.body
                        val bodyStr = when {
                            body == null -> ""
                            // arraybuffer returns signed byte values as text, e.g. bytes 0x01 0xFE
                            // become "[1, -2]".
                            responseType == "arraybuffer" -> Arrays.toString(body.bytes())
                            responseType == "text" -> body.string()
                            else -> body.string()
                        }
                        FinAppTrace.d("RequestModule","data length : ${bodyStr.length}")
                        result.put("data", bodyStr)
                        // Collect the response headers as name -> value pairs
                        val responseHeaders = response.headers
                        // Repeated header names, such as several Set-Cookie lines, collapse to the
                        // last value.
                        val headerMap = (0 until responseHeaders.size).map {
                            responseHeaders.name(it) to responseHeaders.value(it)
                        }.toMap()
                        // This event carries the caller's taskId, which is empty when none was
                        // given, not the timestamp key.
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
                        // Headers go into the result as a JSON string, not a nested object.
                        result.put("header", gSon.toJson(headerMap))
                        BaseApi.HANDLER.post {
                            callback.onSuccess(result)
                            FinAppTrace.d("RequestModule", "request onResponse : $result")
                        }
                    } catch (e: JSONException) {
                        BaseApi.HANDLER.post {
                            FinAppTrace.e("RequestModule", "request onResponse : $e")
                            callback.onFail()
                        }
                    } catch (e: IOException) {
                        BaseApi.HANDLER.post {
                            FinAppTrace.e("RequestModule", "request onResponse : $e")
                            callback.onFail()
                        }
                    }
                    // Runs after success or a caught error, so the entry never outlives its call.
                    requests.remove(requestKey)
                }
            })
        } catch (e: Exception) {
            // Setup errors, e.g. an invalid URL rejected by builder.url, end here.
            e.printStackTrace()
            callback.onFail()
        }
    }

    /**
     * Cancels every tracked call and empties the map.
     */
    override fun onDestroy() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }
}
