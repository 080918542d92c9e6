/*
 * Tests the page video player end to end on Robolectric. setUp makes a PlayerService intent bind
 * to the binder from setupService, so the service runs in-process, and ShadowMediaPlayer is given
 * a 10-second source. Each test sends handler calls into the start page's web view with callback
 * id 7 and runs the main looper one task at a time, recording every script the web view evaluates.
 * It then reads the errMsg of callback 7 and the video events from that record. Surfaces are fed
 * by hand, and tearDown disconnects the service so the next test binds again.
 */
package app.media.video

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Looper
import android.os.SystemClock
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.api.AppletHome
import app.api.AppletHome.jsCore
import app.api.AppletHome.serviceStart
import app.chat.PageLayout
import app.player.manager.MediaPlayerProxy
import app.player.manager.PlayerServiceManager
import app.ui.danmaku.DanmuView
import com.syvonix.lib.applet.media.video.server.PlayerService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

/**
 * The page's video player component (insert/operate/removeVideoPlayer through PageLayout.onInvoke): the player runs
 * in PlayerService, bound in-process; its events come back to the page's web view as custom_event_onVideoEvent.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VideoPlayerTest.RatePlayer::class])
class VideoPlayerTest {
    /** ShadowMediaPlayer keeps no playback params; a device's player keeps its speed in them. */
    @Implements(MediaPlayer::class)
    class RatePlayer : ShadowMediaPlayer() {
        /**
         * Held per shadow, so each MediaPlayer keeps its own params.
         */
        private var params = PlaybackParams()

        @Implementation
        fun getPlaybackParams() = params

        /**
         * Stores the params whole, so a later get returns exactly what a playbackRate call set.
         */
        @Implementation
        fun setPlaybackParams(params: PlaybackParams) {
            this.params = params
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var page: PageLayout
    private val scripts = mutableListOf<String>()
    /**
     * The host is never reached, because ShadowMediaPlayer answers from the media info registered
     * for this exact string.
     */
    private val src = "https://media.example/clip.mp4"

    @Before
    fun setUp() {
        val player = Intent(app, PlayerService::class.java)
        // Binding an intent for PlayerService is answered with this binder instead of starting a
        // separate service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(player,
            player.component, Robolectric.setupService(PlayerService::class.java).onBind(player))
        // Registers a 10_000 ms duration, which onVideoLoadedMetaData reports.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), ShadowMediaPlayer.MediaInfo(10_000, 0))

        // the service starts, and the start page opens as it says
        val activity = AppletHome.launch()
        activity.serviceStart()
        // page is the start page's core layout, and invoke, record and playerView all work through
        // it.
        page = activity.currentPage!!.currentPageCore
    }

    /** The player service's process goes away between tests, as it does with the applet's. */
    @After
    fun tearDown() {
        // Each bound connection is told the service is gone before the next test binds again.
        shadowOf(app).boundServiceConnections.forEach { it.onServiceDisconnected(ComponentName(app, PlayerService::class.java)) }
    }

    /** Runs the main looper's due tasks one at a time, keeping each script the page's web view ran. */
    private fun run(ms: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        // end is measured on the looper's simulated clock, which idleFor moves forward, so ms is
        // simulated time, not wall time.
        val end = SystemClock.uptimeMillis() + ms
        do {
            // Due tasks run one at a time with a record after each, because the shadow web view
            // keeps only the last script evaluated and a later task would overwrite it.
            while (!looper.isIdle) {
                looper.runOneTask()
                record()
            }
            // When ms is 0, the loop ends after draining the due tasks once.
            if (SystemClock.uptimeMillis() >= end) break
            // The clock moves in 50 ms steps, so periodic tasks such as time updates fire and get
            // recorded.
            looper.idleFor(Duration.ofMillis(50))
            record()
        } while (true)
    }

    private fun record() {
        val script = shadowOf(page.pageWebView).lastEvaluatedJavascript
        // The comparison is by identity, so reading the same last script again does not add it
        // twice.
        if (script != null && script !== scripts.lastOrNull()) scripts.add(script)
    }

    private fun invoke(name: String, params: JSONObject, ms: Long = 0): String {
        // Every call targets player v1 and uses callback id 7, which is how the answer is found
        // again.
        page.pageWebView.jsCore().invokeHandler(name, params.put("videoPlayerId", "v1").toString(), "7")
        record()
        run(ms)
        // The answer is the newest callback-7 script, and errMsg is cut out of its JSON text
        // between the quotes.
        return scripts.last { it.contains("invokeCallbackHandler(7,") }.substringAfter("errMsg\":\"").substringBefore("\"")
    }

    /** The params of each video event the page got. */
    private fun events() = scripts.filter { it.contains("custom_event_onVideoEvent") }
        .map { JSONObject(it.substringAfter("',").substringBeforeLast(")")) }

    /**
     * The player view carries its player id as its tag.
     */
    private fun playerView() = page.findViewWithTag<DanmuPlayerView>("v1")

    /** What a device does once the player's texture views are laid out: each gets its surface texture. */
    private fun View.feedSurfaces() = tree().filterIsInstance<TextureView>().forEach {
        // Each texture view gets a 160x90 texture, the size that insert sets.
        it.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 160, 90)
    }

    /**
     * Lists the view and all its descendants depth-first, with the view itself first.
     */
    private fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    private fun insert(extra: JSONObject = JSONObject()) {
        val position = JSONObject().put("left", 10).put("top", 20).put("width", 160).put("height", 90)
        // Places the player at left 10, top 20, 160x90, with any extra params such as enableDanmu
        // merged in.
        assertEquals("insertVideoPlayer:ok", invoke("insertVideoPlayer", extra.put("src", src).put("position", position)))
        playerView().feedSurfaces()
        // Once the surfaces are fed, running the looper lets the service finish preparing.
        run()
    }

    @Test
    fun insertPlacesThePlayerAndPreparesItInTheService() {
        insert()
        val lp = playerView().layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(10, 20, 160, 90), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
        assertTrue(shadowOf(app).boundServiceConnections.isNotEmpty())
        // The service-side player is looked up by page id and player id, and its state is compared
        // as a number.
        assertEquals(3, PlayerServiceManager.instance.findPlayer(page.pageId, "v1")!!.state)
        val loaded = events().single { it.getString("eventName") == "onVideoLoadedMetaData" }
        assertEquals(10_000, loaded.getInt("duration"))
    }

    @Test
    fun updateMovesThePlayer() {
        insert()
        val position = JSONObject().put("left", 30).put("top", 40).put("width", 80).put("height", 45)
        assertEquals("updateVideoPlayer:ok", invoke("updateVideoPlayer", JSONObject().put("position", position)))
        val lp = playerView().layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(30, 40, 80, 45), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
    }

    @Test
    fun playSeekPauseRateAndStopChangeThePlayerAndTellThePage() {
        insert()
        val player = PlayerServiceManager.instance.findPlayer(page.pageId, "v1")!!
        // Runs 1000 ms so that the play and time-update events arrive.
        assertEquals("operateVideoPlayer:ok", invoke("operateVideoPlayer", JSONObject().put("type", "play"), 1000))
        assertTrue(player.isPlaying)
        // The seek data is a one-element array; position 5 comes back as 5 in onVideoSeeked.
        invoke("operateVideoPlayer", JSONObject().put("type", "seek").put("data", JSONArray().put(5)))
        invoke("operateVideoPlayer", JSONObject().put("type", "pause"))
        assertEquals(5, player.state)
        val names = events().map { it.getString("eventName") }
        assertTrue(names.toString(), names.containsAll(listOf("onVideoPlay", "onVideoTimeUpdate", "onVideoSeeked", "onVideoPause")))
        assertEquals(5, events().last { it.getString("eventName") == "onVideoSeeked" }.getInt("position"))
        invoke("operateVideoPlayer", JSONObject().put("type", "playbackRate").put("data", JSONArray().put(1.5)))
        // The speed is read from the service player's MediaPlayer, whose params RatePlayer keeps.
        assertEquals(1.5f, (player.iPlayer as MediaPlayerProxy).player!!.playbackParams.speed)
        invoke("operateVideoPlayer", JSONObject().put("type", "stop"))
        assertEquals(6, player.state)
        // stop sends another onVideoPause, which makes two in all after the earlier pause.
        assertEquals(2, events().count { it.getString("eventName") == "onVideoPause" })
    }

    @Test
    fun fullScreenShowsThePlayerOverTheActivityAndExitPutsItBack() {
        val activity = page.context as Activity
        insert()
        val player = PlayerServiceManager.instance.findPlayer(page.pageId, "v1")!!
        val direction = JSONObject().put("direction", 90)
        // direction 90 leads to a landscape orientation request.
        invoke("operateVideoPlayer", JSONObject().put("type", "requestFullScreen").put("data", JSONArray().put(direction)))
        // The fullscreen view is a separate DanmuPlayerView tagged FullscreenPlayer under the
        // activity's content view.
        val full = activity.findViewById<View>(android.R.id.content)!!.findViewWithTag<DanmuPlayerView>("FullscreenPlayer")
        assertEquals(View.VISIBLE, full.visibility)
        // While in full screen, the player's container is that view; on exit it returns to the
        // inline view.
        assertTrue(player.videoContainer === full)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertEquals("operateVideoPlayer:ok", invoke("operateVideoPlayer", JSONObject().put("type", "exitFullScreen")))
        assertEquals(View.GONE, full.visibility)
        assertTrue(player.videoContainer === playerView())
        // Exit resets the orientation to unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun aSentDanmakuIsDrawnOnTheDanmakuLayer() {
        insert(JSONObject().put("enableDanmu", true))
        // Plays for 500 ms, so the danmaku layer is running before anything is sent.
        invoke("operateVideoPlayer", JSONObject().put("type", "play"), 500)
        val layer = playerView().tree().filterIsInstance<DanmuView>().single()
        // what the danmaku layer's surface has had drawn on it so far, read without locking the surface: a lock
        // racing the layer's own (the shadow's check-then-set) could end the layer's drawing thread
        fun drawn(): Boolean = ReflectionHelpers.getField<Canvas?>(shadowOf(layer.surface), "canvas")
            ?.let { shadowOf(it).description.contains("Bitmap") } == true
        // Before sendDanmu, nothing with a bitmap has been drawn on the layer.
        assertFalse(drawn())
        val danmu = JSONObject().put("text", "hi").put("color", "#ff0000")
        invoke("operateVideoPlayer", JSONObject().put("type", "sendDanmu").put("data", JSONArray().put(danmu)))
        // Drawing happens on the layer's own thread, so the test polls against a 10-second
        // wall-clock limit, sleeping and running the looper between checks.
        val end = System.currentTimeMillis() + 10_000
        while (!drawn() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            run(20)
        }
        assertTrue(drawn())
    }

    @Test
    fun removeReleasesThePlayer() {
        insert()
        val player = PlayerServiceManager.instance.findPlayer(page.pageId, "v1")!!
        assertEquals("removeVideoPlayer:ok", invoke("removeVideoPlayer", JSONObject()))
        // Removal takes the view out of the page and drops the player from the manager; the
        // released player reports state 8.
        assertNull(playerView())
        assertNull(PlayerServiceManager.instance.findPlayer(page.pageId, "v1"))
        assertEquals(8, player.iPlayer.playerState)
    }

    @Test
    fun anUnplayableSourceSendsTheErrorEvent() {
        // Only a size is given, with no left or top.
        val position = JSONObject().put("width", 160).put("height", 90)
        // Unlike src, no media info is registered for this URL; the page ends up with onVideoError
        // and the message below.
        invoke("insertVideoPlayer", JSONObject().put("src", "https://media.example/broken.mp4").put("position", position))
        val error = events().last()
        assertEquals("onVideoError", error.getString("eventName"))
        assertEquals("error(what=1, extra=0)", error.getString("errMsg"))
    }
}
