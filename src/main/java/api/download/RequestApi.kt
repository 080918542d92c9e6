package api.download

import android.content.Context
import android.text.TextUtils
import app.applet.load.FinAppState
import app.task.HttpUtil
import c.b.a.a.c.c.a_2
import c.b.a.a.c.c.g0
import c.b.a.a.c.c.i_2
import c.b.a.a.c.c.j0
import c.b.a.a.c.c.j_2
import c.b.a.a.c.c.k_2
import c.b.a.a.c.c.l_2
import c.b.a.a.c.c.n0
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getGSon
import java.io.IOException
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

class RequestApi(context: Context) : BaseApi(context) {

    val requests = ConcurrentHashMap<String, i_2>()

    override fun apis(): Array<String> {
        return arrayOf(
                "request"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        try {
            val url = param.optString("url")
            val fileManager = FinAppState.fileManager
            if (fileManager == null) {
                callback.onFail()
                return
            }
            val service = fileManager.appRuntimeDomain?.service
            val checkDomainResult = fileManager.checkDomain("request", service?.request, url)
            if (!checkDomainResult.isLegal()) {
                illegalDomain(callback, event, checkDomainResult)
                return
            }
            val header = param.optJSONObject("header")
            val data = param.optString("data")
            val responseType = param.optString("responseType")
            val headers = g0.a(HttpUtil.toMap(header))
            val builder = a_2.a_3().a(headers)
            var method = param.optString("method")
            val taskId = param.optString("taskId")
            if (TextUtils.isEmpty(method)) {
                method = "GET"
            }
            if (method == "GET") {
                builder.a(
                        "User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36"
                )
                builder.a(url)
                builder.a(method, null as j_2?)
            } else {
                val contentType = header?.optString("content-type") ?: ""
                val mediaType = if (!TextUtils.isEmpty(contentType)) {
                    j0.b(contentType)
                } else null
                val requestBody = j_2.a(mediaType, data)
                builder.a(
                        "User-Agent",
                        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_13_5) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.99 Safari/537.36"
                )
                builder.a(url)
                builder.a(method, requestBody)
            }
            val call = HttpUtil.newCall(builder.a())
            val requestKey = if (taskId.isEmpty()) {
                System.currentTimeMillis().toString()
            } else {
                taskId
            }
            requests[requestKey] = call
            (call as n0).a(object : l_2 {
                override fun onFailure(call: i_2, e: IOException) {
                    BaseApi.HANDLER.post {
                        callback.onFail()
                        FinAppTrace.e("RequestModule", "request onFailure : ${e.localizedMessage}")
                    }
                    requests.remove(requestKey)
                }

                override fun onResponse(call: i_2, response: k_2) {
                    try {
                        val result = JSONObject()
                        result.put("statusCode", response.c_4)
                        val body = response.g
                        val bodyStr = when {
                            body == null -> ""
                            responseType == "arraybuffer" -> Arrays.toString(body.t())
                            responseType == "text" -> body.y()
                            else -> body.y()
                        }
                        FinAppTrace.d("RequestModule","data length : ${bodyStr.length}")
                        result.put("data", bodyStr)
                        // Collect the response headers as name -> value pairs
                        val responseHeaders = response.f
                        val headerMap = (0 until responseHeaders.b()).map {
                            responseHeaders.a(it) to responseHeaders.b(it)
                        }.toMap()
                        BaseApi.HANDLER.post {
                            (context as FinAppHomeActivity).subscribeHandler(
                                    "onTaskHeadersReceived",
                                    getGSon().a(
                                            mapOf(
                                                    "taskId" to taskId,
                                                    "header" to headerMap
                                            )
                                    ),
                                    0,
                                    null
                            )
                        }
                        result.put("header", getGSon().a(headerMap))
                        BaseApi.HANDLER.post {
                            callback.onSuccess(result)
                            FinAppTrace.d("RequestModule", "request onResponse : $result")
                        }
                    } catch (e: JSONException) {
                        BaseApi.HANDLER.post {
                            FinAppTrace.e("RequestModule", "request onResponse : $e")
                            callback.onFail()
                        }
                    }
                    requests.remove(requestKey)
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    override fun onDestroy() {
        requests.values.forEach {
            (it as n0).a()
        }
        requests.clear()
    }
}
