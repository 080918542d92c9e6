/*
 * Writes and expires WebView cookies through the shared CookieManager, flushing them to storage on
 * API 21 and later. setCookie stores one cookie string for a url. clearDomainCookies reads every
 * cookie visible to a url and overwrites each name with an empty value dated 1970, once for each
 * host variant that getDomainKeys derives.
 */
package app.api

import android.net.Uri
import android.os.Build
import android.webkit.CookieManager

/**
 * cookie 工具类
 * */
internal open class CookieHelper  {

    /**
     * 设置 url 的 cookie  param : [url] 地址, [cookie] cookie 字符串
     * */
    fun setCookie(url: String, cookie: String) {
        // A null manager ends the call quietly, with nothing stored.
        val cookieManager = CookieManager.getInstance() ?: return
        cookieManager.removeExpiredCookie()
        cookieManager.setCookie(url, cookie)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush()
        }
    }

    /**
     *清除域的cookie  param : [domain] 域名
     * */
    fun clearDomainCookies(domain: String) {
        val cookieManager = CookieManager.getInstance()
        if (cookieManager != null) {
            val cookies = cookieManager.getCookie(domain)
            if (cookies != null) {
                val cookieList = cookies.split(";")
                for (cookie in cookieList) {
                    val cookiePair = cookie.split("=")
                    // Entries without '=' have no name to expire, so they are skipped. The name is
                    // everything before the first '='.
                    if (cookiePair.size < 2) {
                        continue
                    }
                    val keys: java.util.HashSet<String> = getDomainKeys(domain)
                    if (keys.isEmpty()) {
                        continue
                    }
                    for (configDomain in keys) {
                        cookieManager.setCookie(configDomain, "${cookiePair[0]}=; Expires=Mon, 1 Jan 1970 00:00:00 GMT")
                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.flush()
                }
            }
        }
    }

    /**
     * 获取域名配置集合  param:[domain]域名
     * */
    private fun getDomainKeys(domain: String): HashSet<String> {
        val keys = hashSetOf<String>()
        val uri = Uri.parse(domain)
        val host = uri.host
        if (host != null) {
            keys.add(host)
            keys.add(".$host")
            if (host.indexOf(".") != host.lastIndexOf(".")) {
                keys.add(host.substring(host.indexOf('.')))
            }
        }
        return keys
    }
}
