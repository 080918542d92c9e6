/*
 * Records which applets were used, one entry per applet id, in a cached list file.
 */
package app.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet

class UsedAppletStore(context: Context): CachedListStore<UsedApplet>(context) {
    override fun subdirectory(): String = "/usedapplet"

    override fun itemId(applet: UsedApplet): String = applet.id

    override fun parseItem(content: String): UsedApplet? = gson.fromJson(content, UsedApplet::class.java)

    fun recordUsage(applet: FinApplet) {
        // Only id, last-use time and use count are copied; upsert replaces the earlier entry for
        // that id and moves it to the end.
        val usedApplet = UsedApplet(applet.id, applet.timeLastUsed, applet.numberUsed)
        upsert(usedApplet)
    }
}
