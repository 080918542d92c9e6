/*
 * Decides whether a URL may load under the applet's domain rules and routes special schemes to
 * other apps. checkUrl sends only network URLs to checkDomain. checkDomain applies, in order,
 * allowAll, the blacklist prefixes, a ".*" whitelist wildcard, then matching against the given
 * list plus the whitelist. pageUrlFor maps a result to a local error page.
 */
package app.domain

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import app.log.Logger
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain

class DomainChecker constructor(
    val appRuntimeDomain: AppRuntimeDomain?,
    private val allowAll: Boolean
) {

    /**
     * Keeps the last URL checked for each type key, written on every checkDomain call even when
     * allowAll returns early.
     */
    val checkedUrls = mutableMapOf<String?, String?>()

    fun checkUrl(url: String?): CheckResult {
        // URLs that are not network URLs, including null, are legal without any list lookup.
        return if (URLUtil.isNetworkUrl(url)) {
            checkDomain("business", appRuntimeDomain?.business?.domains, url)
        } else {
            CheckResult.LEGAL
        }
    }

    fun checkDomain(type: String?, domainList: List<String>?, url: String?): CheckResult {
        Logger.log(
            StringBuilder().append("checkDomain : ").append(type).append(' ').append(domainList).append(' '),
            url,
            TAG
        )
        checkedUrls[type] = url

        if (allowAll) {
            return CheckResult.LEGAL
        }

        if (url.isNullOrBlank()) {
            return CheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        val isUrlInBlacklist = appRuntimeDomain?.blacklist?.domains
            ?.any { it.isNotBlank() && url.startsWith(it) } == true
        if (isUrlInBlacklist) {
            FinAppTrace.d(TAG, "url in blacklist")
            return CheckResult.ILLEGAL_IN_BLACKLIST
        }

        val domainWhitelist: List<String>? = appRuntimeDomain?.whitelist?.domains
        // Only an exact ".*" entry acts as a wildcard; other patterns are compared as literal
        // prefixes.
        if (domainWhitelist?.contains(".*") == true) {
            FinAppTrace.d(TAG, "url is legal")
            return CheckResult.LEGAL
        }

        val validDomainList = (domainList ?: emptyList()) + (domainWhitelist ?: emptyList())
        // With both lists empty or null, every network URL is rejected.
        if (validDomainList.isEmpty()) {
            FinAppTrace.d(TAG, "url not in domain list")
            return CheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        val isUrlInDomainList = validDomainList
            .any { matchesDomain(url, it) }
        if (!isUrlInDomainList) {
            FinAppTrace.d(TAG, "url not in domain list")
            return CheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        FinAppTrace.d(TAG, "url is legal")
        return CheckResult.LEGAL
    }

    private fun matchesDomain(url: String, domain: String): Boolean {
        if (domain.isBlank() || !url.startsWith(domain)) {
            return false
        }
        if (url.length > domain.length && !domain.endsWith("/") && url[domain.length] !in "/?#:") {
            return false
        }
        // A domain that parses with no host, such as a bare "a.com", relies on the prefix match
        // alone. Otherwise the hosts must match, ignoring case.
        val domainHost = Uri.parse(domain).host ?: return true
        return domainHost.equals(Uri.parse(url).host, ignoreCase = true)
    }

    fun openUrl(context: Context, url: String): Boolean {
        // Dial links go to the dialer, and true is returned even if the launch fails.
        if (url.startsWith("tel:")) {
            try {
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
            }
            return true
        }

        val fsUrlScheme = context.getString(R.string.fin_applet_router_url_scheme)
        // The configured router scheme and the two app schemes are opened with ACTION_VIEW, again
        // returning true whatever the outcome.
        if (url.startsWith(fsUrlScheme) || url.startsWith("alipay") || url.startsWith("weixin")) {
            try {
                context.startActivity(Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e(TAG, "start intent with url : $url failed, ${e.localizedMessage}")
            }
            return true
        }
        // Any other URL returns false when it starts with "http" and true otherwise.
        return !url.startsWith("http")
    }

    companion object {

        private const val TAG = "DomainChecker"

        /**
         * A URL not in the domain list maps to type=0 and a blacklisted one to type=1. Any other
         * result, LEGAL included, maps to type=2.
         */
        fun pageUrlFor(checkResult: CheckResult): String {
            return if (checkResult.isIllegalNotInDomainList()) {
                "file:///android_asset/web/illegal_domain.html?type=0"
            } else if (checkResult == CheckResult.ILLEGAL_IN_BLACKLIST) {
                "file:///android_asset/web/illegal_domain.html?type=1"
            } else {
                "file:///android_asset/web/illegal_domain.html?type=2"
            }
        }
    }

}
