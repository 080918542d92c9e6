package app.task

import app.pkg.util.configureClientBuilder
import app.pkg.util.prepareClientBuilder
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Holds one lazily built HTTP client with 100-second timeouts applied before the shared builder
 * configuration.
 */
class HttpClientHolder {
    private val client by lazy {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.connectTimeout(100, TimeUnit.SECONDS)
        clientBuilder.readTimeout(100, TimeUnit.SECONDS)
        clientBuilder.writeTimeout(100, TimeUnit.SECONDS)
        configureClientBuilder(clientBuilder)
        prepareClientBuilder(clientBuilder)
        clientBuilder.build()
    }
}
