/*
 * Hands out shared store instances and creates each one on first request from the FinAppClient
 * application context, which must be set by then or the !! throws.
 */
package app.store

import com.syvonix.lib.applet.client.FinAppClient

object StoreRegistry {
    private val domainCrtStores = mutableMapOf<String, DomainCrtStore>()

    private val reportEventStores = mutableMapOf<String, ReportEventStore>()

    val appletStore by lazy { AppletStore(FinAppClient.application!!) }

    val usedAppletStore by lazy { UsedAppletStore(FinAppClient.application!!) }

    fun getDomainCrtStore(organId: String): DomainCrtStore {
        var result = domainCrtStores[organId]
        if (result == null) {
            result = DomainCrtStore(FinAppClient.application!!, organId)
            domainCrtStores[organId] = result
        }
        return result
    }

    fun getReportEventStore(apiUrl: String): ReportEventStore {
        val host = apiUrl.removePrefix("https://").removePrefix("http://")
        var result = reportEventStores[host]
        if (result == null) {
            result = ReportEventStore(FinAppClient.application!!, host)
            reportEventStores[host] = result
        }
        return result
    }
}
