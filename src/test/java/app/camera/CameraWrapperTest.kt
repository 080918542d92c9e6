/*
 * A Robolectric test of CameraWrapper driven over a fake CameraWrapper2 with no camera hardware.
 * configure hands over the preview and output folders; the shutter callback's onReady is where the
 * test opens the camera. FakePreview opens and takes pictures synchronously and keeps frame
 * callbacks in a list, so the test can push a frame itself. That frame holds a QR code, and the
 * scan result is polled for because decoding may finish on another thread.
 */
package app.camera

import android.app.Activity
import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.page.components.coverview.model.Position
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CameraWrapperTest {

    /**
     * Opening reports success at once, and takePicture hands a 4x4 JPEG with rotation 90 straight
     * to the handler. The cast requires the callback to be a PictureResultHandler.
     */
    class FakePreview : CameraWrapper2 {
        val frames = ArrayList<CameraWrapper2.FrameCallback>()
        var open = false
        var openedId = -1
        override fun autoFocus(listener: CameraWrapper2.FocusListener?) = Unit
        override fun takePicture(callback: CameraWrapper2.PictureCallback) {
            val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
            (callback as PictureResultHandler).handlePicture(jpeg.toByteArray(), 90)
        }
        override fun removeFrameCallback(callback: CameraWrapper2.FrameCallback) { frames.remove(callback) }
        /**
         * Kept in a list so the test can deliver frames to every registered callback.
         */
        override fun addFrameCallback(callback: CameraWrapper2.FrameCallback) { frames.add(callback) }
        override fun setOneShotFrameCallback(callback: CameraWrapper2.FrameCallback) = Unit
        override val orientationDegrees = 90
        override val previewSize = CameraWrapper2.Size(320, 240)
        override fun openCamera(cameraId: Int, preferResolution: Int, flashMode: String, openCallback: (success: Boolean) -> Unit) {
            open = true
            openedId = cameraId
            openCallback(true)
        }
        override val supportedCameraIds = CameraWrapper2.IntPair(0, 1)
        override fun setFlashMode(flashMode: String) = Unit
        override fun isOpen() = open
        /**
         * Closing drops the frame callbacks, as a real camera would stop delivering frames.
         */
        override fun close() { open = false; frames.clear() }
        override val fixedSurfaceSize = CameraWrapper2.Size(0, 0)
    }

    @Test
    fun opensTakesPhotoAndScans() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dir = File(activity.cacheDir, "cam").apply { mkdirs() }
        val preview = FakePreview()
        val wrapper = CameraWrapper(7, activity)
        val params = CameraParams("c", "scanCode", "medium", "front", "off", "small", Position(100f, 0f, 0f, 100f), 7)
        var opened: Boolean? = null
        // The camera is opened from onReady; the fake answers synchronously, so opened is already
        // set when configure returns.
        wrapper.configure(preview, CameraDevice.OutputDirs(dir, dir), object : CameraDevice.ShutterCallback {
            override fun onReady() {
                wrapper.open(activity, params) { opened = it }
            }
        })
        assertEquals(true, opened)
        // A front camera resolves to the second id of the supported pair (0, 1).
        assertEquals(1, preview.openedId)

        var photo: String? = null
        wrapper.takePhoto("high", object : CameraDevice.PhotoCallback {
            override fun onImageCaptured(filePath: String) { photo = filePath }
            override fun onCaptureError(error: Throwable) { throw error }
        })
        // A JPEG starts with the bytes FF D8, so the second byte shows the captured file is a
        // JPEG.
        assertEquals(0xD8.toByte(), File(photo!!).readBytes()[1])

        val results = ArrayList<JSONObject>()
        wrapper.setScanCallback(object : CameraDevice.ScanCallback {
            override fun onScanCode(result: JSONObject) { synchronized(results) { results.add(result) } }
        })
        // Setting a scan callback starts scanning, since the mode asked for is scanCode.
        assertTrue(wrapper.isScanning)
        val w = 320
        val h = 240
        val matrix = QRCodeWriter().encode("hello camera", BarcodeFormat.QR_CODE, 200, 200)
        // For 320x240 this is 115200 bytes: a 76800-byte luma plane followed by chroma set to the
        // neutral 128.
        val frame = ByteArray(w * h * 3 / 2) { 128.toByte() }
        for (y in 0 until h) for (x in 0 until w) {
            val inside = x < matrix.width && y < matrix.height && matrix.get(x, y)
            // Dark QR modules in the top-left 200x200 become luma 0 and everything else 255, so
            // the code shows as black on white.
            frame[y * w + x] = if (inside) 0 else 255.toByte()
        }
        preview.frames.forEach { it.onFrame(frame, preview.previewSize) }
        val end = System.currentTimeMillis() + 5000
        // Decoding may run on another thread, so results is synchronized and polled for up to 5
        // seconds.
        while (System.currentTimeMillis() < end && synchronized(results) { results.isEmpty() }) Thread.sleep(50)
        assertEquals("hello camera", results.first().getString("result"))
        wrapper.close()
        assertTrue(!wrapper.isOpen())
    }
}
