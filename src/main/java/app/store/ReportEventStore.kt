/*
 * Keeps report events for one API host in a list file and tracks how many events it holds.
 */
package app.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent

class ReportEventStore(context: Context, private val apiUrl: String) : ListFileStore<ReportEvent>(context) {
    override fun subdirectory(): String = "/reportevent/" + apiUrl

    override fun itemId(entity: ReportEvent): String = entity.id

    override fun parseItem(content: String): ReportEvent? = gson.fromJson(content, ReportEvent::class.java)

    /**
     * Null means unknown; saveAll and loadList set it from the list size, remove resets it, and
     * addEvent only adds one to a known value.
     */
    private var count: Int? = null

    fun addEvent(entity: ReportEvent) {
        count = count?.plus(1)
        super.append(entity)
    }

    override fun remove(id: String) {
        count = null
        super.remove(id)
    }

    override fun saveAll(entity: List<ReportEvent>) {
        count = entity.size
        super.saveAll(entity)
    }

    override fun loadList(id: String): List<ReportEvent>? {
        val list = super.loadList(id)
        count = list?.size
        return list
    }
}
