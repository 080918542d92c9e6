/*
 * Keeps a whole list of items in one file named data inside the subdirectory. saveAll rewrites the
 * file, append adds a line, and loadList reads each line back through decode and parseItem.
 * removeAll, removeById and upsert read the full list, change it in memory and write it back with
 * saveAll.
 */
package app.store

import android.content.Context
import android.util.Log
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient

// Keeps all items in one file, one encoded JSON entry per line.
abstract class ListFileStore<T>(context: Context) : FileStore<List<T>>(context) {
    private val fileName = "data"

    override fun idOf(entity: List<T>): String = fileName

    abstract fun parseItem(content: String): T?

    abstract fun itemId(entity: T): String

    open fun saveAll(entity: List<T>) {
        val file = fileFor(fileName)
        ensureFile(file)
        // Each item is encoded on its own, so lines can be decoded one at a time; the trailing
        // newline lets append start on a fresh line.
        val content = entity.joinToString("\n") {
            encode(toJson(it))
        }
        file.writeText("$content\n")
        Log.d("FileStore", "save ${file.absolutePath} $content")
    }

    protected fun append(entity: T) {
        val file = fileFor(fileName)
        ensureFile(file)
        val content = gson.toJson(entity)
        file.appendText(encode(content).plus("\n"))
    }

    private fun toJson(it: T): String = gson.toJson(it)

    override fun serialize(entity: List<T>): String {
        return entity.joinToString("\n") { gson.toJson(it) }
    }

    override fun deserialize(content: String): List<T> {
        return content.split("\n")
                .filter { it.isNotEmpty() }
                .mapNotNull { parseItem(it) }
    }

    protected open fun loadList(id: String): List<T>? {
        val file = fileFor(id)
        if (!file.exists())
            return null
        // Blank lines are skipped, and items for which parseItem returns null are dropped.
        return file.readLines()
                .filter { it.isNotBlank() }
                .map { FinoChatSDKCoreClient.getInstance().finoLicenseService().decodeSMContent(it, it.length) }
                .mapNotNull { parseItem(it) }
    }

    fun loadAll(): List<T>? = loadList(fileName)

    fun removeAll(entity: List<T>) {
        val list = (loadAll() ?: emptyList()).toMutableList()
        val entityIds = entity.map { itemId(it) }
        list.removeAll { entityIds.contains(itemId(it)) }
        saveAll(list)
    }

    fun removeById(id: String) {
        val list = (loadAll() ?: emptyList()).toMutableList()
        list.removeAll { itemId(it) == id }
        saveAll(list)
    }

    fun upsert(entity: T) {
        val list = (loadAll() ?: emptyList()).toMutableList()
        // Any item with the same id is dropped and the new one is added last, so upserting b into
        // a, b, c gives a, c, b.
        list.removeAll { itemId(it) == itemId(entity) }
        list.add(entity)
        saveAll(list)
    }
}
