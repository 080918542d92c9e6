package api.download

import android.content.Context
import android.text.TextUtils
import app.api.check.ApiManager2
import app.api.check.ApiTag
import app.applet.load.FinAppState
import app.task.HttpUtil
import app.task.ProgressListener
import app.task.ProgressRequestBody
import c.b.a.a.c.c.a_2
import c.b.a.a.c.c.g0
import c.b.a.a.c.c.h_2
import c.b.a.a.c.c.i_2
import c.b.a.a.c.c.j0
import c.b.a.a.c.c.j_2
import c.b.a.a.c.c.k0
import c.b.a.a.c.c.k_2
import c.b.a.a.c.c.l_2
import c.b.a.a.c.c.n0
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getGSon
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONException
import org.json.JSONObject

class UploadFileApi(
    context: Context, val apiListener: ApiTag
) : BaseApi(context) {

    val requests = ConcurrentHashMap<String, i_2>()

    override fun apis(): Array<String> {
        return arrayOf(
            "uploadFile"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")
        val fileManager = FinAppState.fileManager
        if (fileManager == null) {
            callback.onFail()
            return
        }
        val upload = fileManager.appRuntimeDomain?.service?.upload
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
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(name)) {
            if (filePath.startsWith("finfile://usr/")) {
                filePath = (apiListener as ApiManager2).config.getUserDataFileAbsolutePath(context, filePath)
            } else if (filePath.startsWith("finfile://")) {
                filePath = (apiListener as ApiManager2).config.getFinFileAbsolutePath(context, filePath)
            } else if (filePath.startsWith("file:")) {
                filePath = filePath.substring(5)
            }
            val map = HttpUtil.toMap(formData)
            val headers = g0.a(HttpUtil.toMap(header))
            val file = File(filePath)
            val bodyBuilder = k0.a_2()
            bodyBuilder.a(k0.f)
            map.forEach { (key, value) ->
                bodyBuilder.a(
                    k0.b.a(
                        key,
                        null,
                        j_2.a(null, value)
                    )
                )
            }
            val fileName = file.name
            val fileType = "image/jpeg"
            bodyBuilder.a(
                k0.b.a(
                    name,
                    fileName,
                    h_2(j0.b(fileType), file)
                )
            )
            val builder = a_2.a_3().a(headers)
            builder.a(url)
            val body = bodyBuilder.a()

            val progressRequestBody = ProgressRequestBody(body, object : ProgressListener {
                private var lastUpdate = 0L
                override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                    // Report at most once every 200 ms, but always report completion
                    if (System.currentTimeMillis() - lastUpdate < 200 && !done) {
                        return
                    }
                    lastUpdate = System.currentTimeMillis()
                    if (!requests.containsKey(taskId)) {
                        return
                    }
                    val map = mutableMapOf<String, Any>()
                    map["taskId"] = taskId
                    map["progress"] = (100 * bytesWritten / contentLength)
                    map["totalBytesSent"] = bytesWritten
                    map["totalBytesExpectedToSend"] = contentLength
                    BaseApi.HANDLER.post {
                        (context as FinAppHomeActivity).subscribeHandler(
                            "onTaskProgressUpdate",
                            getGSon().a(map),
                            0,
                            null
                        )
                    }
                }
            })

            builder.a("POST", progressRequestBody)
            val call = HttpUtil.getClient().a(builder.a())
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
                    }
                    requests.remove(requestKey)
                }

                override fun onResponse(call: i_2, response: k_2) {
                    try {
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
                        val result = JSONObject()
                        result.put("statusCode", response.c_4)
                        result.put("data", response.g!!.y())
                        BaseApi.HANDLER.post {
                            callback.onSuccess(result)
                        }
                    } catch (e: JSONException) {
                        FinAppTrace.e("InnerApi", "uploadFile assemble result exception!")
                        BaseApi.HANDLER.post {
                            callback.onFail()
                        }
                    }
                    requests.remove(requestKey)
                }
            })
        } else {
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
