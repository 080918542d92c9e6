/*
 * Runs a player directly through PlayerService's binder, with no page involved. It creates player
 * v1 under key 3, records its state changes, waits for the surface before starting playback, and
 * then pauses with an ACTION_REMOTE_CONTROL broadcast carrying CODE_PAUSE. The main looper is
 * idled after each step so that posted work runs before the checks. The last check shows
 * getOrCreatePlayer returns the same player for the same pair.
 */
package app.player.manager

import android.content.ComponentName
import android.content.Intent
import android.graphics.SurfaceTexture
import android.view.Surface
import app.media.video.OnStateListener
import app.media.video.IPlayer
import com.syvonix.lib.applet.media.video.server.PlayerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class PlayerServiceTest {

    @Test
    fun playsThroughTheServiceAndPausesFromTheNotification() {
        val app = RuntimeEnvironment.getApplication()
        val path = "/tmp/video.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(5000, 0))
        // create() runs onCreate, and the service is bound only by the onBind call below.
        val service = Robolectric.buildService(PlayerService::class.java).create().get()
        val binder = service.onBind(Intent()) as PlayerBinder
        val player = PlayerBinder.getOrCreatePlayer(binder, 3, "v1")!!
        val states = ArrayList<Int>()
        player.setOnStateListener(object : OnStateListener.StateListener() {
            override fun onStateChanged(player: IPlayer, state: Int) {
                states.add(state)
            }
        })
        var ready = false
        player.setDataSourcePath(path)
        // The callback has not run before a surface is set; after setSurface2 and an idle, ready
        // is true.
        player.runPlayOnSurfaceReady(object : MainThreadCallback() {
            override fun onCall() {
                ready = true
            }
        })
        player.setSurface2(Surface(SurfaceTexture(0)))
        ShadowLooper.idleMainLooper()
        assertTrue(ready)
        player.start()
        ShadowLooper.idleMainLooper()
        assertEquals(4, player.playerState)
        // Once playback starts, the service has a foreground notification.
        val notification = shadowOf(service).lastForegroundNotification
        assertTrue(notification != null)
        app.sendBroadcast(Intent(ACTION_REMOTE_CONTROL).putExtra(ACTION_REMOTE_CONTROL, CODE_PAUSE))
        ShadowLooper.idleMainLooper()
        assertEquals(5, player.playerState)
        // Each state change is reported once, in order, from 1 to 5.
        assertEquals(listOf(1, 2, 3, 4, 5), states)
        assertEquals(player, PlayerBinder.getOrCreatePlayer(binder, 3, "v1"))
    }
}
