/*
 * Stores domain certificates as one list per organId, keyed by domain, so an upsert replaces the
 * entry for the same domain.
 */
package app.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

class DomainCrtStore(context: Context, val organId: String) : CachedListStore<DomainCrt>(context) {
    override fun subdirectory(): String = "/domaincrt/" + organId

    override fun parseItem(content: String): DomainCrt? = gson.fromJson(content, DomainCrt::class.java)

    override fun itemId(entity: DomainCrt): String = entity.domain
}
