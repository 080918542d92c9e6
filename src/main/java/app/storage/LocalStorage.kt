/*
 * Presents a SQLite key-value table through the SharedPreferences and Editor interfaces, with one
 * object playing both roles so edit() returns itself. Each put turns its value into text and
 * writes it at once through a per-thread compiled insert-or-replace statement, so commit and apply
 * have nothing left to flush. Each get, contains and remove borrows a referenced database from
 * KeyValueDbHelper, looks the row up by the key's hash and text, and releases the reference
 * afterwards. Reads coerce the stored text through the cursor's typed getters, and failures fall
 * back to the caller's default.
 */
package app.storage

import android.content.SharedPreferences
import android.database.sqlite.SQLiteStatement
import com.syvonix.lib.applet.client.FinAppTrace

class LocalStorage private constructor() : SharedPreferences, SharedPreferences.Editor {
    private val tag = LocalStorage::class.java.name
    /**
     * Each thread gets its own compiled insert statement, created on that thread's first write.
     */
    private var statementCache: ThreadLocal<SQLiteStatement> = StatementHolder()

    /**
     * Returns true only when no statement could be compiled for this thread. The put methods
     * ignore the result.
     */
    private fun storeKeyValue(key: String, value: String?): Boolean {
        FinAppTrace.e(tag, "localStarage key:$key,value:$value")
        statementCache.get()?.also { stmt ->
            encodeKey(key).also {
                // Worked example: key "ab" has hashCode 97*31+98 = 3105, so "3105" is bound to
                // _hash and "ab" to _key.
                stmt.bindString(1, it.hashCode().toString())
                stmt.bindString(2, it)
            }
            // A null value is stored as an empty string, so a later getString returns "" rather
            // than the default.
            stmt.bindString(3, value ?: "")
            // Execution errors are printed, not thrown, so a failed put still returns the editor
            // normally.
            kotlin.runCatching {
                stmt.execute()
            }.onFailure {
                it.printStackTrace()
            }
        } ?: return true
        return false
    }

    override fun edit(): SharedPreferences.Editor {
        return this
    }

    /**
     * Puts are already written by the time this runs, so there is nothing to commit.
     */
    override fun commit(): Boolean {
        return true
    }

    override fun apply() {

    }

    override fun clear(): SharedPreferences.Editor {
        throw UnsupportedOperationException("")
    }

    /**
     * Deletes by both hash and key text, matching the unique index. The reference taken by
     * getDatabase is released even if the delete throws.
     */
    override fun remove(key: String): SharedPreferences.Editor {
        val itemKey = encodeKey(key)
        KeyValueDbHelper.getDatabase()?.apply {
            try {
                delete(
                    "t_key_value",
                    "_hash = ? and _key = ?",
                    arrayOf(itemKey.hashCode().toString(), itemKey)
                )
            } finally {
                releaseReference()
            }
        }
        return this
    }

    /**
     * The query has limit 1, so count is 0 or 1. Errors or an unavailable database report false.
     */
    override fun contains(key: String): Boolean {
        val db = KeyValueDbHelper.getDatabase()
        db ?: return false
        return kotlin.runCatching {
            encodeKey(key).let {
                db.rawQuery(
                    "select _key,_value from t_key_value where _hash=? and _key=? limit 1;",
                    arrayOf(it.hashCode().toString(), it)
                ).use {
                    return@runCatching it != null && it.count > 0
                }
            }
        }.onFailure {
            it.printStackTrace()
        }.also {
            // Runs whether the query succeeded or failed, balancing the reference acquired in
            // getDatabase.
            db.releaseReference()
        }.getOrDefault(false)
    }

    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        val db = KeyValueDbHelper.getDatabase()
        db ?: return defValue
        return kotlin.runCatching {
            encodeKey(key).let {
                db.rawQuery(
                    "select _key,_value from t_key_value where _hash=? and _key=? limit 1;",
                    arrayOf(it.hashCode().toString(), it)
                ).use {
                    // putBoolean stores "1" or "0". SQLite converts the text to an integer, so any
                    // other stored text reads as false.
                    return@runCatching if (null != it && it.moveToFirst()) it.getInt(1) == 1 else defValue
                }
            }
        }.onFailure {
            it.printStackTrace()
        }.also {
            db.releaseReference()
        }.getOrDefault(defValue)
    }

    override fun getFloat(key: String, defValue: Float): Float {
        val db = KeyValueDbHelper.getDatabase()
        db ?: return defValue
        return kotlin.runCatching {
            encodeKey(key).let {
                db.rawQuery(
                    "select _key,_value from t_key_value where _hash=? and _key=? limit 1;",
                    arrayOf(it.hashCode().toString(), it)
                ).use {
                    // Column 1 is _value. The text is converted numerically, so "1.5" reads as
                    // 1.5.
                    return@runCatching if (null != it && it.moveToFirst()) it.getFloat(1) else defValue
                }
            }
        }.onFailure {
            it.printStackTrace()
        }.also {
            db.releaseReference()
        }.getOrDefault(defValue)
    }

    override fun getInt(key: String, defValue: Int): Int {
        val db = KeyValueDbHelper.getDatabase()
        db ?: return defValue
        return kotlin.runCatching {
            encodeKey(key).let {
                db.rawQuery(
                    "select _key,_value from t_key_value where _hash=? and _key=? limit 1;",
                    arrayOf(it.hashCode().toString(), it)
                ).use {
                    // Text that is not numeric converts to 0 instead of throwing, so the default
                    // is returned only when the row is missing.
                    return@runCatching if (null != it && it.moveToFirst()) it.getInt(1) else defValue
                }
            }
        }.onFailure {
            it.printStackTrace()
        }.also {
            db.releaseReference()
        }.getOrDefault(defValue)
    }

    override fun getLong(key: String, defValue: Long): Long {
        val db = KeyValueDbHelper.getDatabase()
        db ?: return defValue
        return kotlin.runCatching {
            encodeKey(key).let {
                db.rawQuery(
                    "select _key,_value from t_key_value where _hash=? and _key=? limit 1;",
                    arrayOf(it.hashCode().toString(), it)
                ).use {
                    return@runCatching if (null != it && it.moveToFirst()) it.getLong(1) else defValue
                }
            }
        }.onFailure {
            it.printStackTrace()
        }.also {
            db.releaseReference()
        }.getOrDefault(defValue)
    }

    override fun getString(key: String, defValue: String?): String? {
        val db = KeyValueDbHelper.getDatabase()
        db ?: return defValue
        return kotlin.runCatching {
            encodeKey(key).let {
                db.rawQuery(
                    "select _key,_value from t_key_value where _hash=? and _key=? limit 1;",
                    arrayOf(it.hashCode().toString(), it)
                ).use {
                    // Returns the raw stored text, including values written by the numeric and
                    // boolean puts.
                    return@runCatching if (null != it && it.moveToFirst()) it.getString(1) else defValue
                }
            }
        }.onFailure {
            it.printStackTrace()
        }.also {
            db.releaseReference()
        }.getOrDefault(defValue)

    }

    override fun getAll(): MutableMap<String, *>? {
        return null
    }

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? {
        return null
    }

    override fun registerOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {

    }

    override fun unregisterOnSharedPreferenceChangeListener(listener: SharedPreferences.OnSharedPreferenceChangeListener) {

    }

    /**
     * Stored as "1"/"0" so that getBoolean can read it back with an integer comparison.
     */
    override fun putBoolean(key: String, value: Boolean): SharedPreferences.Editor {
        val v = if (value) "1" else "0"
        storeKeyValue(key, v)
        return this
    }

    override fun putFloat(key: String, value: Float): SharedPreferences.Editor {
        storeKeyValue(key, value.toString())
        return this
    }

    override fun putInt(key: String, value: Int): SharedPreferences.Editor {
        storeKeyValue(key, value.toString())
        return this
    }

    override fun putLong(key: String, value: Long): SharedPreferences.Editor {
        storeKeyValue(key, value.toString())
        return this
    }

    override fun putString(key: String, value: String?): SharedPreferences.Editor {
        storeKeyValue(key, value)
        return this
    }

    override fun putStringSet(key: String, values: MutableSet<String>?): SharedPreferences.Editor {
        throw UnsupportedOperationException("")
    }

    companion object {
        @Volatile
        private var instance: LocalStorage? = null

        @Synchronized
        fun getInstance(): LocalStorage {
            if (null != instance) {
                return instance as LocalStorage
            }
            instance = LocalStorage()
            return instance as LocalStorage
        }

        @Synchronized
        fun clearInstance() {
            // Only the calling thread's cached statement is removed before the singleton is
            // dropped. The next getInstance builds a fresh holder.
            instance?.run {
                this.statementCache.remove()
                instance = null
            }
        }

        /**
         * Returns the key text unchanged, so both _hash and _key come from the raw key.
         */
        private fun encodeKey(key: String) = "" + key
    }
}
