package com.syvonix.mop.plugins.apis.media

import android.Manifest
import android.content.pm.PackageManager
import app.api.AppletHome
import app.api.AppletHome.answer
import app.api.check.AppletBridge
import com.syvonix.lib.applet.client.FinAppProcessClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class RecorderPluginsTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var bridge: AppletBridge

    /** The microphone: a 440 Hz tone at 8 kHz, 16-bit little-endian, 16384 bytes; after them it gives nothing. */
    private val tone = ByteBuffer.allocate(16384).order(ByteOrder.LITTLE_ENDIAN).apply {
        repeat(8192) { putShort((sin(2 * Math.PI * 440 * it / 8000) * 8000).toInt().toShort()) }
    }.array()

    @Volatile private var given = 0

    @Before
    fun setUp() {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val n = minOf(sizeInBytes, tone.size - given)
                if (n == 0) Thread.sleep(10)
                System.arraycopy(tone, given, audioData, offsetInBytes, n)
                given += n
                return n
            }
        })
        AppletHome.registerPlugins()
    }

    @After
    fun tearDown() {
        bridge.activity.mAppLoadManager.apisManager.onDestroy()
        FinAppProcessClient.callback = null
        ShadowAudioRecord.clearSource()
    }

    /** The data of the onRecorderManager events so far with this method, waiting for the first [count]. */
    private fun recorderEvents(method: String, count: Int = 1): List<JSONObject> {
        var all = bridge.events("onRecorderManager")
        while (all.count { it.getString("method") == method } < count) all = bridge.events("onRecorderManager", all.size + 1)
        return all.filter { it.getString("method") == method }.map { it.getJSONObject("data") }
    }

    /** Calls recorderManager; start, pause and resume send their event right after the answer, so the event is what shows. */
    private fun recorder(method: String, data: JSONObject? = null) =
        bridge.start("recorderManager", JSONObject().put("method", method).put("data", data))

    /** recorderManager start (in 4 KiB frames), pause, resume, stop, as the page's RecorderManager does; gives the recorded file. */
    private fun record(format: String): File {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        bridge = AppletBridge()
        recorder("start", JSONObject().put("format", format).put("frameSize", 4))
        recorderEvents("onStart")
        recorder("pause")
        recorderEvents("onPause")
        recorder("resume")
        recorderEvents("onResume")
        recorderEvents("onFrameRecorded", 4)
        assertEquals("recorderManager:ok", bridge.result(recorder("stop")).getString("errMsg"))

        val data = recorderEvents("onStop").single()
        val path = data.getString("tempFilePath")
        assertTrue(path, path.startsWith("finfile://tmp_record_") && path.endsWith(".$format"))
        val file = File(bridge.activity.mAppConfig.getMiniAppTempPath(bridge.activity), path.removePrefix("finfile://"))
        assertEquals(file.length(), data.getLong("fileSize"))
        assertEquals(1024, data.getLong("duration"))
        return file
    }

    @Test
    fun recorderManagerRecordsWavAndSendsTheFrames() {
        val bytes = record("wav").readBytes()
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("WAVE", String(bytes, 8, 4))
        assertEquals(8000, header.getInt(24))
        assertEquals(tone.size, header.getInt(40))
        assertArrayEquals(tone, bytes.copyOfRange(44, bytes.size))
        // The page got the microphone's sound as it came, frame by frame.
        val frames = recorderEvents("onFrameRecorded", 4).take(4)
        val framed = frames.flatMap { f -> f.getJSONArray("frameBuffer").let { a -> List(a.length()) { a.getInt(it).toByte() } } }
        assertArrayEquals(tone, framed.toByteArray())
        assertTrue(frames.none { it.getBoolean("isLastFrame") })
    }

    @Test
    fun recorderManagerRecordsMp3() {
        val bytes = record("mp3").readBytes()
        // MPEG audio frames: the sync word, then MPEG-2.5 layer III for 8 kHz.
        assertEquals(0xFF, bytes[0].toInt() and 0xFF)
        assertEquals(0xE2, bytes[1].toInt() and 0xFE)
        assertTrue(bytes.size > 400)
    }

    @Test
    fun recorderManagerWithTheMicrophoneDeniedAnswersUnauthorized() {
        bridge = AppletBridge()
        val id = recorder("start", JSONObject())
        AppletHome.idle()
        bridge.activity.fragmentManager.findFragmentByTag("com.syvonix.lib.applet.modules.permission.PermissionsFragment")
            .onRequestPermissionsResult(42, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_DENIED))

        AppletHome.idle()
        assertTrue(bridge.activity.answer(id)!!.getString("errMsg").startsWith("recorderManager:fail unauthorized"))
    }

    @Test
    fun startRecordThenStopRecordAnswersTheTempFilePath() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        bridge = AppletBridge()
        val id = bridge.start("startRecord")
        val end = System.currentTimeMillis() + 10_000
        while (given < tone.size && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals("stopRecord:ok", bridge.call("stopRecord").getString("errMsg"))

        val json = bridge.result(id)
        assertEquals("startRecord:ok", json.getString("errMsg"))
        val path = json.getString("tempFilePath")
        assertTrue(path, path.startsWith("finfile://tmp_record_") && path.endsWith(".mp3"))
        assertTrue(File(bridge.activity.mAppConfig.getMiniAppTempPath(bridge.activity), path.removePrefix("finfile://")).length() > 0)
    }
}
