/*
 * Serves the players kept by PlayerNotificationManager to callers in this process by a direct
 * call, and to callers in other processes through one transaction code. The static
 * getOrCreatePlayer picks the path: a local PlayerBinder is called directly, while any other
 * IBinder gets a Parcel holding the interface token, page id and player id, and gets back a binder
 * that is wrapped as an IPlayer. onTransact reads those fields in the same order they are written.
 */
package app.player.manager

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import app.media.video.IPlayer
import com.syvonix.lib.applet.media.video.server.PlayerService

/**
 * What PlayerService hands to the pages that bind it: the players it runs, one per page and player
 * id. A page in another process reaches getOrCreatePlayer through transact.
 */
class PlayerBinder(private val service: PlayerService) : Binder() {

    /**
     * Player lookup and creation are handed to this manager, built with this binder and the
     * notification id.
     */
    private val notificationManager = PlayerNotificationManager(this, NOTIFICATION_ID)

    fun getService(): PlayerService = service

    fun getOrCreatePlayer(pageId: Int, playerId: String): IPlayer =
        notificationManager.getOrCreatePlayer(pageId, playerId)

    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code == TRANSACTION_GET_OR_CREATE_PLAYER) {
            // Checks the token written by writeInterfaceToken in the static helper; the int and
            // the string must then be read in the order they were written.
            data.enforceInterface(DESCRIPTOR)
            // A null player id is read as the empty string.
            val player = getOrCreatePlayer(data.readInt(), data.readString() ?: "")
            reply?.writeNoException()
            reply?.writeStrongBinder(player.asBinder())
            return true
        }
        // Any other code falls back to Binder's default handling.
        return super.onTransact(code, data, reply, flags)
    }

    companion object {
        private const val NOTIFICATION_ID = 0x5e1
        private const val DESCRIPTOR = "app.player.manager.PlayerBinder"
        private const val TRANSACTION_GET_OR_CREATE_PLAYER = FIRST_CALL_TRANSACTION

        /**
         * The player of pageId/playerId from a bound PlayerService, local or in another process.
         */
        @JvmStatic
        fun getOrCreatePlayer(binder: IBinder, pageId: Int, playerId: String): IPlayer? {
            // Same-process binder: no parceling needed.
            if (binder is PlayerBinder) {
                return binder.getOrCreatePlayer(pageId, playerId)
            }
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            return try {
                data.writeInterfaceToken(DESCRIPTOR)
                data.writeInt(pageId)
                data.writeString(playerId)
                binder.transact(TRANSACTION_GET_OR_CREATE_PLAYER, data, reply, 0)
                // Rethrows an exception written by the other side; onTransact writes
                // writeNoException on success.
                reply.readException()
                IPlayer.Stub.asInterface(reply.readStrongBinder())
            } finally {
                // Both parcels are recycled even when transact or readException throws.
                reply.recycle()
                data.recycle()
            }
        }
    }
}
