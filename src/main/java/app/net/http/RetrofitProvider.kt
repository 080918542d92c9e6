/*
 * Builds and caches two Retrofit clients that share one OkHttp setup and differ only in base URL.
 * One uses the first store config's apiPrefix and the other uses a fixed mop path. Both getters
 * use double-checked locking on a single lock object. clear() drops both cached clients, so the
 * next get rebuilds each one from whatever config is current at that moment.
 */
package app.net.http

import app.network.http.allowAllMethods
import app.network.http.setDebug
import app.network.http.sslSocketFactory
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.syvonix.lib.applet.client.FinAppClient
import com.google.gson.Gson
import java.util.concurrent.TimeUnit

object RetrofitProvider {

    private val lock = Any()
    /**
     * Volatile so that the unlocked fast-path read in the getters sees an instance that another
     * thread published inside the lock.
     */
    @Volatile private var retrofit: Retrofit? = null
    @Volatile private var mopRetrofit: Retrofit? = null

    /**
     * Takes the same lock the getters use, so a rebuild in progress cannot be overwritten halfway
     * through.
     */
    fun clear() {
        synchronized(lock) {
            retrofit = null
            mopRetrofit = null
        }
    }

    fun getRetrofit(): Retrofit {
        retrofit?.let {
            return it
        }
        return synchronized(lock) {
            // The re-check under the lock means two threads that both missed the fast path still
            // build only one instance.
            if (retrofit == null) {
                retrofit = createRetrofit(false)
            }
            retrofit!!
        }
    }

    fun getMopRetrofit(): Retrofit {
        mopRetrofit?.let {
            return it
        }
        return synchronized(lock) {
            if (mopRetrofit == null) {
                mopRetrofit = createRetrofit(true)
            }
            mopRetrofit!!
        }
    }

    /**
     * Public and uncached: each call builds a brand-new OkHttp client and Retrofit instance.
     */
    fun createRetrofit(isMop: Boolean): Retrofit {
        // Three 30-second timeouts on the client builder
        val okHttpClientBuilder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .apply {
                // Application interceptors run in the order they were added, so
                // ApmRequestInterceptor sees each request before GzipRequestInterceptor.
                interceptors().add(ApmRequestInterceptor())
                interceptors().add(GzipRequestInterceptor())
                setDebug(FinAppClient.finAppConfig?.isDebugMode == true)
                allowAllMethods()
                sslSocketFactory()
            }

        val tlsClient = okHttpClientBuilder.build()

        // Only the first store config is read. Retrofit rejects a base URL whose path does not end
        // in "/", so apiPrefix must end with a slash. For example, apiServer "X" with isMop true
        // gives "X/api/v2/mop/".
        val finStoreConfig = FinAppClient.finAppConfig?.finStoreConfigs?.get(0)
        return Retrofit.Builder()
            .baseUrl(finStoreConfig?.apiServer + (if (isMop) "/api/v2/mop/" else finStoreConfig?.apiPrefix))
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .client(tlsClient)
            .build()
    }

}
