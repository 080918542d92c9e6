/*
 * Holds the last saved or loaded list in memory so repeated reads skip the file; removing the file
 * drops it.
 */
package app.store

import android.content.Context

abstract class CachedListStore<T>(context: Context): ListFileStore<T>(context) {
    private var cachedList: List<T>? = null

    override fun remove(id: String) {
        cachedList = null
        super.remove(id)
    }

    override fun saveAll(entity: List<T>) {
        cachedList = entity
        super.saveAll(entity)
    }

    /**
     * The cached list is returned for any id; the id only matters on a miss.
     */
    override fun loadList(id: String): List<T>? {
        if (cachedList == null)
            cachedList = super.loadList(id)
        return cachedList
    }
}
