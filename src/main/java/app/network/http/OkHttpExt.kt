/*
 * Extension functions that set up OkHttp requests and clients. setSdkCredentials adds up to three
 * headers. setDebug adds a logging interceptor only when debug is true. allowAllMethods turns on
 * redirect following. sslSocketFactory installs TlsSocketFactory with the platform trust manager
 * on devices below API 21. Each function returns its receiver, so calls can be chained on one
 * builder.
 */
package app.network.http

import android.os.Build
import app.net.http.TlsSocketFactory
import com.syvonix.lib.applet.client.FinAppTrace
import okhttp3.OkHttpClient
import okhttp3.Request
import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * 添加 SDK 公共请求头，为空的值不添加
 */
fun Request.Builder.setSdkCredentials(sdkKey: String?, fingerprint: String?, cryptType: String?): Request.Builder {
    // Null and empty values both skip their header; header() replaces any earlier value under the
    // same name.
    if (!sdkKey.isNullOrEmpty()) header("mop-sdk-key", sdkKey)
    if (!fingerprint.isNullOrEmpty()) header("mop-sdk-fingerprint", fingerprint)
    if (!cryptType.isNullOrEmpty()) header("mop-crypt-type", cryptType)
    return this
}

/**
 * 调试模式下打印每个请求及其响应码
 */
fun OkHttpClient.Builder.setDebug(debug: Boolean): OkHttpClient.Builder {
    if (debug) {
        // As a network interceptor it runs once per network call, so each redirect or retry logs
        // its own line with its own status code.
        addNetworkInterceptor { chain ->
            val request = chain.request()
            val response = chain.proceed(request)
            FinAppTrace.d("OkHttp", "${request.method} ${request.url} -> ${response.code}")
            response
        }
    }
    return this
}

/**
 * 允许跨协议的重定向
 */
fun OkHttpClient.Builder.allowAllMethods(): OkHttpClient.Builder {
    // followSslRedirects lets a redirect switch between http and https.
    return followRedirects(true).followSslRedirects(true)
}

/**
 * 低于 Android 5.0 的设备启用 TLSv1.2
 */
fun OkHttpClient.Builder.sslSocketFactory(): OkHttpClient.Builder {
    // On API 21 and above the builder is returned unchanged.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(null as KeyStore?)
        // Takes the first X509 manager from the default factory initialised with the system key
        // store; first throws if none is present.
        val trustManager = factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
        sslSocketFactory(TlsSocketFactory(), trustManager)
    }
    return this
}
