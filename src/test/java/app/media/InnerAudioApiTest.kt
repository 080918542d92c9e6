package app.media

import android.os.Looper
import android.webkit.WebView
import app.api.AppletHome
import app.api.AppletHome.invoke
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

    /** The last script the service page was sent (events arrive as subscribeHandler calls). */
    private fun FinAppHomeActivity.lastEvent(): String {
        val service = mAppLoadManager.appService
        val webView = (0 until service.childCount).map { service.getChildAt(it) }.first { it is WebView } as WebView
        return shadowOf(webView).lastEvaluatedJavascript.orEmpty()
    }

    /** Calls innerAudio as the service page does and gives the events each main-thread step sent. */
    private fun FinAppHomeActivity.audio(method: String, data: JSONObject = JSONObject()): List<String> {
        val params = JSONObject().put("method", method).put("innerAudioContextId", "a1").put("data", data)
        val looper = shadowOf(Looper.getMainLooper())
        val events = ArrayList<String>()
        var last = lastEvent()
        val step = {
            val event = lastEvent()
            if (event != last && event.contains("onInnerAudio")) events.add(JSONObject(event.substringAfter(",").substringBeforeLast(",")).getString("method"))
            last = event
        }
        mAppLoadManager.appService.invoke("innerAudio", params.toString(), "1")
        step()
        while (!looper.isIdle) {
            looper.runOneTask()
            step()
        }
        return events
    }

    @Test
    fun createPreparesAndPlayReportsTheTime() {
        val activity = AppletHome.launch()
        val file = File(activity.mAppConfig.getMiniAppTempPath(activity), "tmp_song.mp3")
        file.parentFile!!.mkdirs()
        file.writeBytes(ByteArray(16))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(3000, 0))

        // Prepared: onCanplay and onSeeking (to the start time) go out in one step, then onSeeked.
        assertEquals(listOf("onSeeking", "onSeeked"), activity.audio("create", JSONObject().put("src", "finfile://tmp_song.mp3")))
        activity.audio("play", JSONObject().put("src", "finfile://tmp_song.mp3"))
        // playing: the position goes to the page every 200 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
        assertTrue(activity.lastEvent(), activity.lastEvent().contains("onTimeUpdate"))
    }

    @Test
    fun createWithoutAnIdFails() {
        val activity = AppletHome.launch()
        val answer = activity.invoke("innerAudio", JSONObject().put("method", "create").put("data", JSONObject().put("src", "x")))!!
        assertTrue(answer.toString(), answer.getString("errMsg").contains("fail"))
    }
}
