/*
 * A property delegate that keeps a value under its own key in one private SharedPreferences file,
 * which all instances share. The getter picks the typed read from the runtime type of the default,
 * and the setter picks the typed write from the runtime type of the value, so the two must agree
 * for a key. Any value that is not a Long, Int, Boolean or Float is cast to String? and stored as
 * a string.
 */
package app.task

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property kept in SharedPreferences under [key]; it reads [default] until first set. The type
 * of [default] decides how the value is stored (String, Long, Int, Boolean or Float).
 */
class PersistentCache<T>(
    private val context: Context,
    private val key: String,
    private val default: T
) : ReadWriteProperty<Any?, T> {

    /**
     * Opened on first access, so building the delegate does not open the file.
     */
    private val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T {
        return when (default) {
            is Long -> preferences.getLong(key, default)
            is Int -> preferences.getInt(key, default)
            is Boolean -> preferences.getBoolean(key, default)
            is Float -> preferences.getFloat(key, default)
            else -> preferences.getString(key, default as String?)
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        preferences.edit().apply {
            when (value) {
                is Long -> putLong(key, value)
                is Int -> putInt(key, value)
                is Boolean -> putBoolean(key, value)
                is Float -> putFloat(key, value)
                else -> putString(key, value as String?)
            }
        }.apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "fin_applet_persistent_cache"
    }
}
