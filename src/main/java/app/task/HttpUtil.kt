package app.task

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The shared HTTP client of the applet apis, and the conversion of their JSON header and form
 * objects to string maps.
 */
object HttpUtil {
    /**
     * Built on first use from the holder, so all applet calls share one client.
     */
    private val httpClient: OkHttpClient by lazy {
        HttpClientHolder.httpClient.client
    }

    @JvmStatic
    fun getClient(): OkHttpClient = httpClient

    @JvmStatic
    fun newCall(request: Request): Call = httpClient.newCall(request)

    /**
     * Each value as its string form; a null object gives an empty map.
     */
    @JvmStatic
    fun toMap(json: JSONObject?): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        // Keys keep the object's order. Nested objects and arrays become their JSON text, and JSON
        // null becomes "null".
        json?.keys()?.forEach { key ->
            map[key] = json.optString(key)
        }
        return map
    }
}
