package app.player.manager

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import app.video.player2.PlayerInstance
import com.syvonix.lib.applet.media.video.server.PlayerService
import java.util.LinkedList

/**
 * The page side of PlayerService: binds it once and keeps the PlayerInstance of each page's video
 * player (by page id and player id).
 */
class PlayerServiceManager private constructor() {

    private var binder: IBinder? = null
    private var binding = false
    private val pendingRequests = LinkedList<(IBinder) -> Unit>()
    private val players = HashMap<String, PlayerInstance>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            binder = service
            binding = false
            // The requests are copied and the list cleared before they run, so a request that
            // queues another does not change the list being walked.
            val requests = pendingRequests.toList()
            pendingRequests.clear()
            requests.forEach { it(service) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            binder = null
            // Cached instances point at the lost service. Dropping them makes the next request
            // create fresh players, and withBinder binds again.
            players.clear()
        }
    }

    /**
     * For example, page 3 and player "v1" give the key "3/v1".
     */
    private fun key(pageId: Int, playerId: String) = "$pageId/$playerId"

    /**
     * Hands the player of pageId/playerId to callback, binding PlayerService first if needed.
     * context is the page's activity, which the player uses for covers and fullscreen.
     */
    fun getOrCreatePlayer(context: Context, pageId: Int, playerId: String, callback: (PlayerInstance) -> Unit) {
        // A cached player is handed back at once, without touching the binder.
        findPlayer(pageId, playerId)?.let {
            callback(it)
            return
        }
        withBinder(context) { service ->
            val player = findPlayer(pageId, playerId) ?: PlayerBinder.getOrCreatePlayer(service, pageId, playerId)
                ?.let { iPlayer -> PlayerInstance(context, iPlayer).also { players[key(pageId, playerId)] = it } }
            // If the service returns no player, callback is not called at all.
            player?.let(callback)
        }
    }

    private fun withBinder(context: Context, block: (IBinder) -> Unit) {
        val service = binder
        if (service != null) {
            block(service)
            return
        }
        pendingRequests.add(block)
        // Only the first waiting request binds; later ones queue until onServiceConnected.
        if (!binding) {
            binding = true
            // Bound with the application context, so the binding is not tied to the page's
            // activity.
            val app = context.applicationContext
            app.bindService(Intent(app, PlayerService::class.java), connection, Context.BIND_AUTO_CREATE)
        }
    }

    fun findPlayer(pageId: Int, playerId: String): PlayerInstance? = players[key(pageId, playerId)]

    /**
     * Releases the player and forgets it.
     */
    fun removePlayer(pageId: Int, playerId: String) {
        players.remove(key(pageId, playerId))?.release()
    }

    companion object {
        val instance by lazy { PlayerServiceManager() }
    }
}
