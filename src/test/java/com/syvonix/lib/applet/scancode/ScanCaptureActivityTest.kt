/*
 * Tests the applet's scanCode API end to end through the scan screen. scanFromApplet launches the
 * applet home and invokes scanCode, which gives no immediate answer and starts ScanCaptureActivity
 * for a result. It then lets the test drive that screen, hands the screen's result code and intent
 * back to home, and returns what home.answer(1) gives. One test decodes a QR code from a fed
 * preview frame; the other backs out without a code.
 */
package com.syvonix.lib.applet.scancode

import android.content.Context
import android.hardware.Camera
import android.media.AudioManager
import android.view.SurfaceView
import app.api.AppletHome
import app.api.AppletHome.answer
import app.api.AppletHome.invoke
import app.sdk.core.impl.scancode.camera.CameraManager
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.scancode.ui.activity.ScanCaptureActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanCaptureActivityTest {
    @Before
    fun silent() {
        // a silent phone plays no beep
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
    }

    /** The applet's scanCode opens the scan screen; its result comes back as FinAppHomeActivity hands it on. */
    private fun scanFromApplet(scan: (ScanCaptureActivity) -> Unit): JSONObject {
        val home: FinAppHomeActivity = AppletHome.launch()
        // Null here means no answer yet. The answer only appears after receiveResult passes the
        // screen's result back.
        assertNull(home.invoke("scanCode"))
        val started = shadowOf(home).nextStartedActivityForResult
        val activity = Robolectric.buildActivity(ScanCaptureActivity::class.java, started.intent).setup().get()
        scan(activity)
        // Hands the scan screen's result to home as an activity-result delivery would, keyed by
        // the original request intent.
        shadowOf(home).receiveResult(started.intent, shadowOf(activity).resultCode, shadowOf(activity).resultIntent)
        return home.answer(1)!!
    }

    @Test
    fun scanCodeAnswersTheCodeOfAPreviewFrame() {
        val json = scanFromApplet { activity ->
            activity.surfaceCreated(activity.findViewById<SurfaceView>(R.id.preview_view).holder)
            // surfaceCreated opens the camera. CameraManager's "camera" field is then read by
            // reflection to reach the shadowed Camera and its preview size.
            val camera = CameraManager::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(activity.cameraManager) as Camera
            val size = camera.parameters.previewSize
            val matrix = QRCodeWriter().encode("https://example.com/scan", BarcodeFormat.QR_CODE, 200, 200)
            // NV21: the code in the luminance plane, grey chroma
            val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
            // Example for a 640x480 preview: the frame holds 640*480*3/2 = 460800 bytes. The first
            // 307200 bytes are luminance and are written below; the rest keep the neutral chroma
            // value 128.
            for (y in 0 until size.height) for (x in 0 until size.width) {
                // Dark QR modules become 0 and everything else 255. The 200x200 code sits in the
                // top-left corner on white.
                frame[y * size.width + x] = if (x < matrix.width && y < matrix.height && matrix.get(x, y)) 0 else 255.toByte()
            }
            shadowOf(camera).invokePreviewCallback(frame)
            // Decoding runs off the main thread, so the loop calls AppletHome.idle every 20 ms for
            // up to 5 s until the screen finishes.
            val end = System.currentTimeMillis() + 5000
            while (!activity.isFinishing && System.currentTimeMillis() < end) { AppletHome.idle(); Thread.sleep(20) }
        }
        assertEquals("scanCode:ok", json.getString("errMsg"))
        assertEquals("https://example.com/scan", json.getString("result"))
        // scanType is ZXing's format name.
        assertEquals("QR_CODE", json.getString("scanType"))
    }

    @Test
    fun scanCodeClosedWithoutACodeCancels() {
        // Backing out with no code gives errMsg "scanCode:cancel".
        assertEquals("scanCode:cancel", scanFromApplet { it.onBackPressed() }.getString("errMsg"))
    }
}
