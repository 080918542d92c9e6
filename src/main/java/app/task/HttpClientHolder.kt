package app.task

import app.pkg.util.configureClientBuilder
import app.pkg.util.prepareClientBuilder
import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * Holds one lazily built HTTP client with 100-second timeouts applied before the shared builder
 * configuration.
 */
class HttpClientHolder {
    private val client by lazy {
        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.a(100, TimeUnit.SECONDS)
        clientBuilder.b(100, TimeUnit.SECONDS)
        clientBuilder.c(100, TimeUnit.SECONDS)
        configureClientBuilder(clientBuilder)
        prepareClientBuilder(clientBuilder)
        clientBuilder.build()
    }
}
