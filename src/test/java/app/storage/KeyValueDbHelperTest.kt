/*
 * Checks that the key-value table keeps one row per key: two insert-or-replace writes for key k
 * leave only the second value. AppEnv's context and appId are set before getDatabase. The
 * reference is released and the database closed in finally, so a failed assertion does not leave
 * it open.
 */
package app.storage

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyValueDbHelperTest {
    @Test
    fun insertOrReplaceKeepsOneRowPerKey() {
        AppEnv.context = RuntimeEnvironment.getApplication()
        AppEnv.appId = "a1"
        val db = KeyValueDbHelper.getDatabase()!!
        try {
            for (value in listOf("v1", "v2")) {
                // _hash is the key's String.hashCode(), passed alongside the key itself.
                db.execSQL("insert or replace into t_key_value (_hash, _key, _value) values (?, ?, ?)", arrayOf<Any>("k".hashCode(), "k", value))
            }
            db.rawQuery("select _value from t_key_value where _key = ?", arrayOf("k")).use {
                assertEquals(1, it.count)
                it.moveToFirst()
                assertEquals("v2", it.getString(0))
            }
        } finally {
            db.releaseReference()
            KeyValueDbHelper.closeDatabase()
        }
    }
}
