/*
 * Persists entities as files under the app's files directory, at baseDir, then subdirectory, then
 * id. Writes turn the entity into JSON and pass it through the license service's encodeSMContent.
 * Reads decode the text the same way and hand it to deserialize. Subclasses supply subdirectory,
 * idOf and deserialize.
 */
package app.store

import android.content.Context
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.modules.common.gSon
import com.google.gson.Gson
import java.io.File

abstract class FileStore<T>(val context: Context) {
    protected val gson: Gson = gSon

    private val baseDir: String = "/finapplet/store"

    abstract fun subdirectory(): String

    abstract fun idOf(entity: T): String

    open fun serialize(entity: T): String = gson.toJson(entity)

    abstract fun deserialize(content: String): T?

    open fun save(entity: T) {
        val file = fileFor(idOf(entity))
        ensureFile(file)
        file.writeText(encode(serialize(entity)))
    }

    protected fun fileFor(id: String): File {
        val subdir = subdirectory()
        return File(context.filesDir, "$baseDir/$subdir/${id}")
    }

    open fun load(id: String): T? {
        if (id.isEmpty())
            return null
        val file = fileFor(id)
        if (!file.exists())
            return null
        val encoded = file.readText()
        val content = FinoChatSDKCoreClient.getInstance().finoLicenseService().decodeSMContent(encoded, encoded.length)
        return deserialize(content)
    }

    open fun remove(id: String) {
        val file = fileFor(id)
        if (file.exists())
            file.delete()
    }

    open fun clear() {
        val file = File(context.filesDir, baseDir + subdirectory())
        if (!file.isDirectory)
            return
        // Each file goes through the overridable remove, so subclass caches are reset for every
        // file; listFiles gives null on an I/O error, and then nothing is removed.
        file.listFiles()?.forEach {
            remove(it.name)
        }
    }

    protected fun encode(content: String): String {
        return FinoChatSDKCoreClient.getInstance().finoLicenseService().encodeSMContent(content, content.length)
    }

    protected fun ensureFile(file: File) {
        // Parent directories are created first, since createNewFile fails when they are missing.
        if (file.parentFile?.exists() != true)
            file.parentFile?.mkdirs()
        if (!file.exists())
            file.createNewFile()
    }
}
