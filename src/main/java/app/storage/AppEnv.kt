/*
 * Shared context and app id, read lazily by KeyValueDbHelper.
 */
package app.storage

import android.content.Context

object AppEnv {
    @Suppress("StaticFieldLeak")
    lateinit var context: Context
    lateinit var appId: String
}
