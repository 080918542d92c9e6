package com.syvonix.finosprite.utils

import android.content.Context
import android.util.Log

/**
 * The host's crash handler: logs an uncaught crash with the process it happened in, then hands it on to the
 * handler installed before it.
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {
    private var context: Context? = null
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    fun install(context: Context) {
        // Install only once. A second install would store this handler as defaultHandler, and
        // every crash would then recurse.
        if (this.context != null) {
            return
        }
        this.context = context
        // The previous handler is kept so that each crash still reaches it after being logged.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        Log.e(TAG, "crash in ${context?.let { getCurrentProcessName(it) }}, thread ${t.name}", e)
        defaultHandler?.uncaughtException(t, e)
    }

    companion object {
        private const val TAG = "CrashHandler"
        private val crashHandler by lazy { CrashHandler() }

        @JvmStatic
        fun getInstance(): CrashHandler = crashHandler
    }
}
