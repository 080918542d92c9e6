/*
 * Shares one process-wide holder, httpClient, that keeps an appId set through setAppId and an
 * OkHttpClient. The client is built on first access with 100-second connect, read and write
 * timeouts and the allowAllMethods and sslSocketFactory builder settings.
 */
package app.task

import app.network.http.allowAllMethods
import app.network.http.sslSocketFactory
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

class HttpClientHolder {
    /**
     * The applet this process's client serves, set when the applet's activity is created.
     */
    private var appId: String? = null

    /**
     * lazy is synchronized by default, so concurrent first accesses still build only one client.
     */
    val client: OkHttpClient by lazy {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.connectTimeout(100, TimeUnit.SECONDS)
        clientBuilder.readTimeout(100, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(100, TimeUnit.SECONDS)
        clientBuilder.allowAllMethods()
        clientBuilder.sslSocketFactory()
        clientBuilder.build()
    }

    fun setAppId(appId: String) {
        this.appId = appId
    }

    fun getAppId(): String? = appId

    companion object {
        @JvmStatic
        val httpClient = HttpClientHolder()
    }
}
