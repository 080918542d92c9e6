package app.player.manager

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import app.task.mainHandler

/**
 * A callback a page hands to its player, which may live in another process: call() runs onCall on
 * the main thread of the process that made the callback.
 */
abstract class MainThreadCallback : Binder() {

    /**
     * Reached through call(), which posts it to the main handler rather than running it in the
     * caller's thread.
     */
    abstract fun onCall()

    open fun call() {
        mainHandler.post { onCall() }
    }

    /**
     * Another process reaches call() with TRANSACTION_CALL. The data parcel is never read.
     */
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == TRANSACTION_CALL) {
            call()
            return true
        }
        return super.onTransact(code, data, reply, flags)
    }

    /**
     * Stands for a callback of another process; call() reaches it over its binder.
     */
    private class RemoteCallback(private val remote: IBinder) : MainThreadCallback() {
        override fun onCall() = Unit

        override fun call() {
            val data = Parcel.obtain()
            try {
                // FLAG_ONEWAY means transact does not wait for onCall to run, and no reply parcel
                // is needed.
                remote.transact(TRANSACTION_CALL, data, null, FLAG_ONEWAY)
            } catch (e: RemoteException) {
                // The process that made the callback is gone; nobody is left to call.
            } finally {
                data.recycle()
            }
        }
    }

    companion object {
        /**
         * The same code is sent by RemoteCallback and matched in onTransact; both must stay in
         * step.
         */
        private const val TRANSACTION_CALL = FIRST_CALL_TRANSACTION

        /**
         * A binder of this process is the callback itself, and any other binder is wrapped. A null
         * binder gives null.
         */
        @JvmStatic
        fun asCallback(binder: IBinder?): MainThreadCallback? =
            binder as? MainThreadCallback ?: binder?.let { RemoteCallback(it) }
    }
}
