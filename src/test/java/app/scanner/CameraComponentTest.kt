/*
 * Drives the page's camera component and the applet's camera context under Robolectric, with a
 * shadow camera that remembers which instance is previewing and answers every picture with a
 * generated JPEG. Each test relaunches the home activity in setUp after registering a back camera
 * with extra zoom and thumbnail parameters. It then grants permissions, inserts a camera through
 * the page's JS core and hands the preview a surface. Photo, recording, compression and scan paths
 * reach the component through cameraContextInvoke or the preview callback. Answers that come back
 * from worker threads are polled by await while it idles the main looper.
 */
package app.scanner

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Looper
import app.api.AppletHome
import app.api.AppletHome.answer
import app.api.AppletHome.invoke
import app.api.AppletHome.jsCore
import app.api.AppletHome.serviceStart
import app.camera.legacy.Camera1
import app.chat.PageLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The page's camera component (insertCamera) over the device's legacy camera, and the applet's camera context
 * (cameraContextInvoke) acting on it through the service bridge.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraComponentTest.DeviceCamera::class])
class CameraComponentTest {

    /** The device's camera: Robolectric's, whose pictures are a JPEG, remembering the camera that previews. */
    @Implements(Camera::class)
    class DeviceCamera : ShadowCamera() {
        @Implementation
        override fun startPreview() {
            super.startPreview()
            // Kept in the companion so tests can push preview frames into whichever camera the
            // component opened; setUp does not reset it, so it holds the last camera that started
            // a preview in this process.
            previewing = this
        }

        @Implementation
        override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
            val picture = ByteArrayOutputStream()
            // Compresses a 64x48 bitmap filled from a per-pixel integer pattern at quality 100, so
            // every picture is a real, decodable JPEG that is wider than it is tall; the
            // orientation test relies on that 64x48 shape.
            Bitmap.createBitmap(IntArray(64 * 48) { it * -1640531535 }, 64, 48, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 100, picture)
            // Only the JPEG callback is invoked, with a null camera argument; the shutter and raw
            // callbacks are ignored.
            jpeg?.onPictureTaken(picture.toByteArray(), null)
        }

        companion object {
            var previewing: DeviceCamera? = null
        }
    }

    private lateinit var activity: FinAppHomeActivity
    private lateinit var page: PageLayout

    @Before
    fun setUp() {
        // Camera 0 must be registered before Camera.open below can open it; a test may re-register
        // id 0 later with another orientation.
        backCamera(0)
        // what the device's camera reports beyond Robolectric's defaults
        Camera.open(0).run {
            // The max-zoom of 4 comes back in the insertCamera answer as maxZoom, as the first
            // test checks.
            parameters.set("max-zoom", 4)
            parameters.set("jpeg-thumbnail-size-values", "160x120,0x0")
            release()
        }
        activity = AppletHome.launch()
        // The service is started before any test calls cameraContextInvoke; the page core supplies
        // the web view for scripts and the view tree that holds the camera layout.
        activity.serviceStart()
        page = activity.currentPage!!.currentPageCore
    }

    private fun backCamera(orientation: Int) =
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK; this.orientation = orientation })

    private fun grant(vararg permissions: String) = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)

    /**
     * Only the last evaluated script is kept, so an assertion must read it right after the call
     * that produced it.
     */
    private fun pageScript() = shadowOf(page.pageWebView).lastEvaluatedJavascript

    /** The page inserts a camera; its preview gets a surface as the display would give it. */
    private fun insertCamera(mode: String, webviewId: Int): Camera1 {
        // Callback id "1" is the one the expected answers refer to as invokeCallbackHandler(1,
        // ...).
        page.pageWebView.jsCore().invokeHandler("insertCamera", JSONObject().put("cameraId", "c1").put("mode", mode)
            .put("resolution", "medium").put("devicePosition", "back").put("flash", "off").put("frameSize", "medium")
            .put("position", JSONObject().put("left", 10).put("top", 20).put("width", 300).put("height", 400))
            .put("webviewId", webviewId).toString(), "1")
        AppletHome.idle()
        // The component is found by its layout id, and its first child is cast to the Camera1
        // preview.
        val preview = page.findViewById<CameraComponent>(R.id.fin_applet_camera_layout).getChildAt(0) as Camera1
        preview.setSurfaceTexture(SurfaceTexture(0))
        // The surface is attached and the listener is called by hand with a 480x640 size; the
        // camera is expected to open from that callback, which the first test checks with isOpen,
        // and the second idle lets the posted work finish.
        preview.surfaceTextureListener!!.onSurfaceTextureAvailable(preview.surfaceTexture!!, 480, 640)
        AppletHome.idle()
        return preview
    }

    /** Runs the main looper until [done] holds, for answers coming from worker threads. */
    private fun <T> await(done: () -> T?): T {
        // Polls for up to 10 s in 20 ms steps, idling before each check so posted main-thread
        // callbacks run; the first non-null value is returned, and a timeout fails the test with
        // an AssertionError.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            AppletHome.idle()
            done()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun tempFile(path: String) = File(activity.mAppConfig.getMiniAppTempPath(activity), path.removePrefix("finfile://"))

    /**
     * The synchronous answer is returned and may be null; asynchronous commands such as stopRecord
     * are read later with answer(callbackId).
     */
    private fun cameraContext(cname: String, data: JSONObject? = null, callbackId: Int = 1): JSONObject? =
        activity.invoke("cameraContextInvoke", JSONObject().put("cname", cname).put("data", data), callbackId)

    @Test
    fun insertCameraThenTakePhotoAndRecord() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val preview = insertCamera("normal", 11)
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(1,{\"errMsg\":\"insertCamera:ok\",\"maxZoom\":4})", pageScript())
        assertTrue(preview.isOpen())

        val photo = cameraContext("takePhoto", JSONObject().put("quality", "high"))!!
        assertEquals("cameraContextInvoke:ok takePhoto:ok", photo.getString("errMsg"))
        val jpeg = tempFile(photo.getString("tempImagePath")).readBytes()
        // The saved file starts with the JPEG start-of-image bytes 0xFF 0xD8.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        val low = cameraContext("takePhoto", JSONObject().put("quality", "low"))!!
        // The same 64x48 picture saved at low quality must be smaller than the high-quality one.
        assertTrue(tempFile(low.getString("tempImagePath")).length() < jpeg.size)

        val video = startRecording(preview)
        // the device's decoder would give this first frame of the recording
        ShadowMediaMetadataRetriever.addFrame(video.absolutePath, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        cameraContext("stopRecord", callbackId = 2)
        // stopRecord answers later under callback 2, so its answer is awaited instead of being
        // taken from the invoke result.
        val stopped = await { activity.answer(2) }
        assertEquals("cameraContextInvoke:ok stopRecord:ok", stopped.getString("errMsg"))
        assertTrue(tempFile(stopped.getString("tempVideoPath")).length() > 0)
        // The thumbnail comes from the frame registered for the recording's path just above.
        assertTrue(tempFile(stopped.getString("tempThumbPath")).length() > 0)
    }

    @Test
    fun aPhotoFromATurnedSensorIsSavedUpright() {
        grant(Manifest.permission.CAMERA)
        // Camera 0 is re-registered with orientation 90 after setUp but before insertCamera opens
        // it.
        backCamera(90)
        insertCamera("normal", 11)
        // With a 90-degree sensor the saved photo must be rotated, which swaps 64x48 into 48x64.
        val photo = tempFile(cameraContext("takePhoto", JSONObject().put("quality", "high"))!!.getString("tempImagePath"))
        // the device's picture is 64x48
        assertEquals(48 to 64, BitmapFactory.decodeFile(photo.path).let { it.width to it.height })
    }

    /** Sizes of the frames the device's video encoder was fed. */
    private val encoded = mutableListOf<Int>()

    /** Starts recording and gives it a few preview frames; answers the file being written. */
    private fun startRecording(preview: Camera1): File {
        // the device's encoders take a whole preview frame or microphone chunk per input buffer
        val frameBytes = 640 * 480 * 3 / 2
        // Each input buffer's remaining size is recorded and then copied through unchanged;
        // encoded is a per-instance field, and JUnit creates a fresh instance per test, so it
        // starts empty in each test.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output -> encoded += input.remaining(); output.put(input) })
        // Audio chunks are sized as the minimum AudioRecord buffer for 44100 Hz mono 16-bit PCM.
        val chunkBytes = AudioRecord.getMinBufferSize(44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(chunkBytes, chunkBytes) { input, output -> output.put(input) })
        assertEquals("cameraContextInvoke:ok startRecord:ok", cameraContext("startRecord")!!.getString("errMsg"))
        val size = preview.previewSize
        repeat(5) {
            // Five zero-filled frames sized from the preview size, width*height*3/2 bytes each,
            // are pushed 20 ms apart through the camera that last started previewing.
            DeviceCamera.previewing!!.invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2))
            Thread.sleep(20)
        }
        // single() fails unless exactly one .mp4 file is in the temp directory at this point.
        return File(activity.mAppConfig.getMiniAppTempPath(activity)).listFiles()!!.single { it.name.endsWith(".mp4") }
    }

    @Test
    fun compressedStopRecordReencodesTheVideoSmaller() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val video = startRecording(insertCamera("normal", 14))
        // what the device finds in the 640x480 recording: three H.264 samples decoding to NV12 frames, and AAC
        val source = DataSource.toDataSource(video.absolutePath)
        // The extractor holds 3*1024 bytes of video sample data, and the decoder below takes
        // 1024-byte inputs, so 3072/1024 gives three samples and three decoded frames.
        ShadowMediaExtractor.addTrack(source, MediaFormat.createVideoFormat("video/avc", 640, 480)
            .apply { setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420SemiPlanar) }, ByteArray(3 * 1024))
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1), ByteArray(1000))
        var decoded = 0
        // Each non-empty input yields one full grey 640x480 frame of 640*480*3/2 = 460800 bytes
        // and counts one decode; an empty input writes nothing.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(1024, 640 * 480 * 3 / 2) { input, output ->
            if (input.hasRemaining()) output.put(ByteArray(640 * 480 * 3 / 2) { 128.toByte() }).also { decoded++ }
        })
        // The recorded path is described as 640x480 at 2,000,000 bit/s through the metadata
        // retriever.
        ShadowMediaMetadataRetriever.addMetadata(video.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640")
        ShadowMediaMetadataRetriever.addMetadata(video.absolutePath, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480")
        ShadowMediaMetadataRetriever.addMetadata(video.absolutePath, MediaMetadataRetriever.METADATA_KEY_BITRATE, "2000000")
        // Lists an AVC encoder that takes YUV420 semi-planar input, the same color format the
        // decoder is declared to output.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.encoder").setIsEncoder(true).setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true).setMediaFormat(MediaFormat.createVideoFormat("video/avc", 640, 480))
                .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420SemiPlanar)).build()).build())
        // The compressed output is expected next to the recording with a cps- prefix; its first
        // frame is registered so a thumbnail can be made from it.
        val compressed = File(video.parentFile, "cps-${video.name}")
        ShadowMediaMetadataRetriever.addFrame(compressed.absolutePath, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
        cameraContext("stopRecord", JSONObject().put("compressed", true), callbackId = 2)
        val stopped = await { activity.answer(2) }
        assertEquals("cameraContextInvoke:ok stopRecord:ok", stopped.getString("errMsg"))
        // The answer points at the compressed file, and the original recording has been deleted.
        assertEquals("finfile://tmp_${compressed.name}", stopped.getString("tempVideoPath"))
        assertFalse(video.exists())
        // each decoded frame reached the encoder scaled to the target size; the file holds them and the audio
        assertEquals(3, decoded)
        // encoded also holds the five 460800-byte recording frames, so only entries of the scaled
        // size are counted: 176*132*3/2 = 34848 bytes each.
        assertEquals(3, encoded.count { it == 176 * 132 * 3 / 2 })
        // Three 34848-byte frames plus the 1000 audio bytes give 104544 + 1000 = 105544 bytes, so
        // the file length equals exactly the sample data written.
        assertEquals(3 * 176 * 132 * 3 / 2 + 1000L, tempFile(stopped.getString("tempVideoPath")).length())
    }

    @Test
    fun scanModeSendsTheCodeOfAPreviewFrame() {
        grant(Manifest.permission.CAMERA)
        val preview = insertCamera("scanCode", 12)
        val size = preview.previewSize
        val matrix = QRCodeWriter().encode("https://example.com/scan", BarcodeFormat.QR_CODE, 200, 200)
        // NV21: the code in the luminance plane, grey chroma
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        // Only the top-left 200x200 pixels can be dark, with dark modules written as 0; the rest
        // of the luminance plane is white 255.
        for (y in 0 until size.height) for (x in 0 until size.width) {
            frame[y * size.width + x] = if (x < matrix.width && y < matrix.height && matrix.get(x, y)) 0 else 255.toByte()
        }
        DeviceCamera.previewing!!.invokePreviewCallback(frame)
        val script = await { pageScript()?.takeIf { it.contains("onCameraScanCode") } }
        // The scan result arrives as a page script naming 'onCameraScanCode', followed by a JSON
        // object and a closing parenthesis, and the JSON is cut out from between them.
        val result = JSONObject(script.substringAfter("'onCameraScanCode',").removeSuffix(")"))
        assertEquals("https://example.com/scan", result.getString("result"))
        // no photo or recording while scanning
        assertEquals("cameraContextInvoke:fail", cameraContext("takePhoto", JSONObject().put("quality", "low"))!!.getString("errMsg"))
    }

    @Test
    fun deniedCameraAnswersUnauthorized() {
        // No permission is granted in this test, so inserting the camera goes through the
        // permissions fragment.
        page.pageWebView.jsCore().invokeHandler("insertCamera", """{"mode":"normal","position":{},"webviewId":13}""", "1")
        AppletHome.idle()
        // The fragment is found by its class-name tag and is handed a denied CAMERA result
        // directly.
        activity.fragmentManager.findFragmentByTag("com.syvonix.lib.applet.modules.permission.PermissionsFragment")
            .onRequestPermissionsResult(42, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        AppletHome.idle()
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(1,{\"errMsg\":\"insertCamera:fail unauthorized\"})", pageScript())
    }
}
