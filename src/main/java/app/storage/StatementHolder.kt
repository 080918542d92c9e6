/*
 * Compiles the insert-or-replace statement that LocalStorage uses for writes, once per thread,
 * holding a database reference only while compiling.
 */
package app.storage

import android.database.sqlite.SQLiteStatement

class StatementHolder : ThreadLocal<SQLiteStatement>() {
    override fun initialValue(): SQLiteStatement? =
        KeyValueDbHelper.getDatabase()?.run {
            try {
                compileStatement("insert or replace into t_key_value(_hash,_key,_value) values(?,?,?);")
            } finally {
                releaseReference()
            }
        }
}
