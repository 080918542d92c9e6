/*
 * Opens a single SQLite database named from AppEnv.appId that holds one key-value table keyed by
 * hash and key text. getDatabase creates the singleton helper on first use and hands out the
 * writable database with an extra reference held, which each caller must release. onCreate builds
 * the table and its unique index together, so insert-or-replace statements overwrite rows instead
 * of adding duplicates. AppEnv.context and AppEnv.appId must be set before the first call.
 */
package app.storage

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class KeyValueDbHelper(context: Context, name: String) :
    SQLiteOpenHelper(context, name, null, 1, null) {

    companion object {

        @Volatile
        private var instance: KeyValueDbHelper? = null

        /**
         * Returns null only if acquiring the reference throws; errors from opening the database
         * itself propagate. Each non-null result must be paired with releaseReference().
         */
        fun getDatabase(): SQLiteDatabase? {
            if (instance == null) {
                // Reading the lateinit fields throws if AppEnv has not been initialised yet.
                getInstance(AppEnv.context, "fin-app-${AppEnv.appId}")
            }

            // The first open creates the file and runs onCreate. After closeDatabase, this reopens
            // the database.
            val database = instance!!.writableDatabase
            return kotlin.runCatching {
                database.apply {
                    acquireReference()
                }
            }.onFailure {
                it.printStackTrace()
            }.getOrNull()
        }

        /**
         * Double-checked creation: context and name only matter on the first successful call, and
         * later calls return the existing helper unchanged.
         */
        fun getInstance(context: Context, name: String): KeyValueDbHelper {
            if (null != instance) {
                return instance!!
            }
            synchronized(KeyValueDbHelper::class.java) {
                if (null == instance) {
                    instance = KeyValueDbHelper(context, name)
                }
            }
            return instance!!
        }

        fun closeDatabase() {
            if (null != instance) {
                // Closes the open database but keeps the helper, so a later getDatabase reopens
                // the same file.
                synchronized(KeyValueDbHelper::class.java) { instance!!.close() }
            }
        }
    }

    override fun onCreate(db: SQLiteDatabase) {
        // The table and its index are created in one transaction, so either both exist or neither
        // does.
        db.beginTransaction()
        try {
            val create = "CREATE TABLE IF NOT EXISTS t_key_value ( _hash integer not null default 0, _key text not null default '' , _value text not null default '' ); "
            // The uniqueness of (_hash,_key) is what makes "insert or replace" overwrite an
            // existing key.
            val index = "create unique index if not exists index__hash_key on t_key_value (_hash,_key);"
            db.execSQL(create)
            db.execSQL(index)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {

    }
}
