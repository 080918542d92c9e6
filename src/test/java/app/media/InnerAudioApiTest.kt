/*
 * Drives the innerAudio handler the way the service page does, through the service web view's JS
 * core, with Robolectric's ShadowMediaPlayer standing in for the player. The audio helper clears
 * the recorded scripts, sends one call and idles the main looper for the given time. It then
 * returns the method names of the onInnerAudio events the page got, so each assertion sees only
 * the events of that one call. The context id is fixed at a1, so every call in a test acts on the
 * same player.
 */
package app.media

import android.os.Looper
import app.api.AppletHome
import app.api.AppletHome.answer
import app.api.AppletHome.invoke
import app.api.AppletHome.jsCore
import app.api.AppletHome.serviceWebView
import app.api.check.Scripts
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InnerAudioApiTest {


    /** Calls innerAudio as the service page does and gives the onInnerAudio events sent within [ms]. */
    private fun FinAppHomeActivity.audio(method: String, data: JSONObject, ms: Long = 0): List<String> {
        // Clearing first keeps events from earlier calls out of this call's list.
        Scripts.all.clear()
        val params = JSONObject().put("method", method).put("innerAudioContextId", "a1").put("data", data)
        serviceWebView().jsCore().invokeHandler("innerAudio", params.toString(), "1")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Each event script holds its JSON between the first and the last comma, and its method
        // field names the event.
        return Scripts.all.filter { it.contains("'onInnerAudio'") }
            .map { JSONObject(it.substringAfter(",").substringBeforeLast(",")).getString("method") }
    }

    @Test
    fun createPlayPauseSeekStopAndDestroyReportTheirEvents() {
        var player: ShadowMediaPlayer? = null
        // With ASSERT, the shadow fails the test on any call made in an invalid state, such as a
        // call after destroy.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow.apply { invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.ASSERT } }
        val activity = AppletHome.launch()
        val file = File(activity.mAppConfig.getMiniAppTempPath(activity), "tmp_song.mp3")
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(16))
        // Registers a 3000 ms duration under the file's absolute path, so preparing the finfile
        // path succeeds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))
        val src = JSONObject().put("src", "finfile://tmp_song.mp3")

        // prepared: playable, then sought to the start time
        assertEquals(listOf("onCanplay", "onSeeking", "onSeeked"), activity.audio("create", src))
        // playing: the position goes to the page every 200 ms
        assertEquals(listOf("onPlay", "onTimeUpdate"), activity.audio("play", src, 250))
        assertEquals(listOf("onPause"), activity.audio("pause", src))
        assertEquals(listOf("onSeeking", "onSeeked"), activity.audio("seek", JSONObject().put("position", 2)))
        // A seek position of 2 leaves the player at 2000 ms.
        assertEquals(2000, player!!.currentPositionRaw)
        assertEquals(listOf("onStop"), activity.audio("stop", src))
        activity.audio("destroy", src)
        assertEquals(ShadowMediaPlayer.State.END, player!!.state)
        // After destroy, stop sends no events but still answers ok on callback 1.
        assertEquals(emptyList<String>(), activity.audio("stop", src))
        assertEquals("innerAudio:ok", activity.answer(1)!!.getString("errMsg"))
        assertEquals(emptyList<String>(), activity.audio("play", src))
    }

    @Test
    fun createWithoutAnIdFails() {
        val activity = AppletHome.launch()
        // No innerAudioContextId is given, so create fails.
        val answer = activity.invoke("innerAudio", JSONObject().put("method", "create").put("data", JSONObject().put("src", "x")))!!
        assertTrue(answer.toString(), answer.getString("errMsg").contains("fail"))
    }
}
