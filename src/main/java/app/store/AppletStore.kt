/*
 * Keeps each applet in its own file under the applet subdirectory, keyed by applet id, with a map
 * in front that save, remove and load keep in step with the files.
 */
package app.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

class AppletStore(context: Context) : FileStore<FinApplet>(context) {
    /**
     * In-memory map in front of the files; it keeps every entry it is given, nulls included.
     */
    private val cache = androidx.collection.ArrayMap<String, FinApplet?>()

    override fun subdirectory(): String = "/applet"

    override fun deserialize(content: String): FinApplet? = gson.fromJson(content, FinApplet::class.java)

    override fun remove(id: String) {
        cache.put(id, null)
        super.remove(id)
    }

    override fun save(entity: FinApplet) {
        cache.put(idOf(entity), entity)
        super.save(entity)
    }

    /**
     * A cached null counts as a miss, so an id removed earlier is read from disk again, and
     * whatever that read gives is cached.
     */
    override fun load(id: String): FinApplet? {
        var result = cache.get(id)
        if (result == null) {
            result = super.load(id)
            cache.put(id, result)
        }
        return result
    }

    override fun clear() {
        cache.clear()
        super.clear()
    }

    override fun idOf(entity: FinApplet): String = entity.id
}
