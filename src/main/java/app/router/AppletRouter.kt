/*
 * Opens an applet from a deep link whose scheme prefix comes from a string resource. The app id is
 * read from the path, and every query parameter is passed on to FinAppClient's startApplet.
 */
package app.router

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient

/**
 * 小程序路由器  param: [context] Context
 * */
class AppletRouter(private val context: Context) {
    private val appIdRegex = Regex("applet/appid/(.*)")

    private fun isRouterUrl(url: String): Boolean {
        return url.startsWith(context.getString(R.string.fin_applet_router_url_scheme))
    }

    /**
     * 根据url打开对应小程序
     * */
    fun openApplet(url: String) {
        if (isRouterUrl(url)) {
            val schemeUrl = url.substringAfter("://")

            // The whole text after '://' must match. For applet/appid/abc?x=1, the group is
            // abc?x=1, which is trimmed at '?' to the app id abc. A blank id opens nothing.
            if (appIdRegex.matches(schemeUrl)) {
                val result = appIdRegex.matchEntire(schemeUrl)?.groupValues?.get(1)
                        ?.substringBefore("?")
                if (result.isNullOrBlank()) {
                    return
                }
                val appId = result ?: return
                val params = mutableMapOf<String, String>()
                val uri = Uri.parse(url)
                val queryParameterNames = uri.getQueryParameterNames()
                if (queryParameterNames != null && queryParameterNames.isNotEmpty()) {
                    for (name in queryParameterNames) {
                        val value = uri.getQueryParameter(name)
                        // A name that appears twice keeps only one entry, and a missing value
                        // becomes an empty string.
                        params.put(name, value ?: "")
                    }
                }
                FinAppClient.appletApiManager.startApplet(context, appId, params)
            }
        }
    }
}
