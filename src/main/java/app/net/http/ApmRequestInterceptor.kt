/*
 * Rewrites each outgoing request from a JSON store configuration carried in a private header, then
 * records unsuccessful responses. intercept parses and strips that header, picks the APM server
 * for paths containing the APM data-report segment and the API server otherwise, replaces only
 * scheme, host and port, and passes the config's key, fingerprint and crypt type to
 * setSdkCredentials. After the chain proceeds, reportError records a failure unless the failing
 * request was itself an APM report.
 */
package app.net.http

import app.network.http.setSdkCredentials
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.getResponseError
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.RealInterceptorChain

/**
 * 把请求域名替换为小程序库配置的 apiServer（apm 上报请求用 apmServer），并添加公共请求头
 */
internal class ApmRequestInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        chain as RealInterceptorChain
        val request = chain.request()
        val newRequestBuilder: Request.Builder = request.newBuilder()
        // With no header, Gson returns null for the null string, so no rewrite happens and
        // credentials are set to nulls.
        val storeConfigJson = request.headers.get("fin-applet-store-config-json")
        val finStoreConfig: FinStoreConfig? = try {
            gSon.fromJson(storeConfigJson, FinStoreConfig::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        // The header is removed whether parsing succeeded or not, so it never goes out with the
        // request.
        newRequestBuilder.removeHeader("fin-applet-store-config-json")
        val newRequest: Request
        if (finStoreConfig == null) {
            newRequestBuilder.setSdkCredentials(null, null, null)
            newRequest = newRequestBuilder.build()
        } else {
            val path = request.url.encodedPath
            val newHost: HttpUrl? = if (path.contains("runtime/data-report/apm/private")) {
                finStoreConfig.apmServer.toHttpUrlOrNull()
            } else {
                finStoreConfig.apiServer.toHttpUrlOrNull()
            }
            // An unparsable server string keeps the original URL but still applies the config's
            // credentials.
            if (newHost == null) {
                newRequestBuilder.setSdkCredentials(
                    finStoreConfig.sdkKey,
                    finStoreConfig.fingerprint,
                    finStoreConfig.cryptType
                )
                newRequest = newRequestBuilder.build()
            } else {
                newRequestBuilder.url(
                    request.url.newBuilder().run {
                        scheme(newHost.scheme)
                        host(newHost.host)
                        port(newHost.port)
                        build()
                    }
                )

                newRequestBuilder.setSdkCredentials(
                    finStoreConfig.sdkKey,
                    finStoreConfig.fingerprint,
                    finStoreConfig.cryptType
                )

                newRequest = newRequestBuilder.build()
            }
        }

        val response = chain.proceed(newRequest)
        if (!response.isSuccessful) {
            reportError(finStoreConfig, response)
        }

        return response
    }

    fun reportError(finStoreConfig: FinStoreConfig?, response: Response) {
        val apiServer = finStoreConfig?.apiServer ?: ""
        val requestUrl = response.request.url.toUrl().toString()
        if (requestUrl.contains("runtime/data-report/apm/private")) {
            // 可能是上报异常的信息，这里不再重复上报
            return
        }
        val source = response.body?.source()
        // Buffering the body and reading a clone leaves the response body unconsumed for whoever
        // receives the response.
        source?.request(Long.MAX_VALUE)
        var errorMsg = source?.buffer?.clone()?.readUtf8().getResponseError()?.errMsg
        if (errorMsg.isNullOrBlank()) {
            errorMsg = response.message
        }

        eventRecorder.recordAccessException(
            "", "", 0, false, "", "",
            apiServer, requestUrl, errorMsg ?: "",
            System.currentTimeMillis()
        )
    }

}
