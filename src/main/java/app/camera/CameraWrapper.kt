/*
 * Adapts a preview view and the app's encoders into one CameraDevice. configure must run first,
 * because it supplies the preview and output folders; until then open reports false and the photo,
 * recording and scan calls do nothing or report an error. Photos are decoded, rotated upright and
 * compressed again into photoDir. Recording feeds preview frames and microphone audio into an
 * AVEncoderManager, which writes an mp4 through a MediaMuxer. In scan mode, preview frames are
 * decoded with ZXing on one background thread, one frame at a time.
 */
package app.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaMuxer
import android.media.MediaCodec
import app.audio.recorder.AudioRecorder
import app.video.encoder.AVEncoderManager
import app.video.encoder.AbsAVEncoder
import app.video.encoder.AudioEncoder
import app.video.encoder.AudioStopAction
import app.video.encoder.EncoderDrainLoop
import app.video.encoder.StopMuxerAction
import app.video.encoder.VideoEncoder
import app.video.encoder.VideoStopAction
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.model.CameraParams
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The camera of one page (cameraId is its webview id): opens the legacy camera through its Camera1
 * preview, takes photos into photoDir, records through the encoders into videoDir and, in scan-code
 * mode, decodes preview frames.
 */
class CameraWrapper(override val cameraId: Int, private val context: Context) : CameraDevice {

    private var preview: CameraWrapper2? = null
    private var outputDirs: CameraDevice.OutputDirs? = null
    private var fileReadyCallback: CameraDevice.FileReadyCallback? = null
    /**
     * openParams and openCallback are kept so reopen can repeat the last open; close clears
     * openParams, which turns reopen into a no-op.
     */
    private var openParams: CameraParams? = null
    private var openCallback: ((Boolean) -> Unit)? = null

    private var scanCallback: CameraDevice.ScanCallback? = null
    /**
     * Only one thread exists, so decodes run one after another and off the thread that delivers
     * frames.
     */
    private val scanExecutor by lazy { Executors.newSingleThreadExecutor() }
    private val decoding = AtomicBoolean(false)
    private val scanFrameCallback = object : CameraWrapper2.FrameCallback {
        override fun onFrame(data: ByteArray, size: CameraWrapper2.Size) {
            // The callback is read when the frame arrives; a null scanCallback means scan mode is
            // off, and the frame is dropped.
            val callback = scanCallback ?: return
            // One frame is decoded at a time; frames arriving meanwhile are skipped.
            if (!decoding.compareAndSet(false, true)) return
            val width = size.width
            val height = size.height
            // The frame is decoded later on another thread, so it works on its own copy rather
            // than on the array passed to onFrame.
            val frame = data.copyOf()
            scanExecutor.execute {
                try {
                    // ZXing reads the first width*height bytes as the luminance plane. For
                    // example, a 1280x720 frame uses its first 921600 bytes, with no crop and no
                    // mirroring.
                    val source = PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
                    val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
                    callback.onScanCode(
                        JSONObject()
                            .put("result", result.text)
                            .put("type", result.barcodeFormat.toString())
                    )
                } catch (e: NotFoundException) {
                    // no code in this frame
                } catch (t: Throwable) {
                    FinAppTrace.e(TAG, "scan frame failed: ${t.message}")
                } finally {
                    // The flag is reset after success, a miss or an error, so the next frame is
                    // always accepted afterwards.
                    decoding.set(false)
                }
            }
        }
    }

    private var avManager: AVEncoderManager? = null
    private var audioRecorder: AudioRecorder? = null
    private var recording = false

    override val isScanning: Boolean
        get() = scanCallback != null

    override val isRecording: Boolean
        get() = recording

    override fun open(context: Context, params: CameraParams, callback: (Boolean) -> Unit) {
        // Without a preview the callback gets false at once, and the params are not stored for
        // reopen.
        val view = preview ?: return callback(false)
        openParams = params
        openCallback = callback
        val ids = view.supportedCameraIds
        // The pair's second id is used only for "front"; any other value, null included, takes the
        // first.
        val id = if (params.devicePosition == "front") ids.second else ids.first
        // An unknown or null resolution falls back to 720; for example, "medium" gives 720.
        val resolution = when (params.resolution) {
            "low" -> 480
            "high" -> 1080
            else -> 720
        }
        view.openCamera(id, resolution, params.flash ?: "auto", callback)
    }

    override fun reopen() {
        val params = openParams ?: return
        open(context, params, openCallback ?: {})
        // If scan mode was on, the scan frame callback is added to the preview again after
        // reopening.
        scanCallback?.let { setScanCallback(it) }
    }

    override fun configure(
        cameraWrapper: CameraWrapper2,
        outputDirs: CameraDevice.OutputDirs,
        shutterCallback: CameraDevice.ShutterCallback
    ) {
        preview = cameraWrapper
        this.outputDirs = outputDirs
        shutterCallback.onReady()
    }

    override fun setFileReadyCallback(callback: CameraDevice.FileReadyCallback) {
        fileReadyCallback = callback
    }

    /**
     * Takes a photo (quality "high", "normal" or "low" as the page gives it) and hands the path of
     * the JPEG in photoDir to callback.
     */
    override fun takePhoto(quality: String, callback: CameraDevice.PhotoCallback) {
        val view = preview
        val dir = outputDirs?.photoDir
        // All three checks must pass; otherwise the error goes to the callback and no picture is
        // taken.
        if (view == null || dir == null || !view.isOpen()) {
            callback.onCaptureError(IllegalStateException("camera is not open"))
            return
        }
        view.takePicture(object : PictureResultHandler {
            override fun handlePicture(data: ByteArray, orientation: Int) {
                try {
                    dir.mkdirs()
                    val file = File(dir, "${System.currentTimeMillis()}.jpg")
                    // The camera's JPEG is turned upright by the display orientation and written
                    // again at the quality the page asked for.
                    val shot = BitmapFactory.decodeByteArray(data, 0, data.size)
                    // The bitmap is rotated by the reported orientation; for example, a 4000x3000
                    // shot with orientation 90 becomes 3000x4000.
                    val picture = Bitmap.createBitmap(shot, 0, 0, shot.width, shot.height, Matrix().apply { postRotate(orientation.toFloat()) }, true)
                    // A quality outside the map, such as "best", is written at 75.
                    FileOutputStream(file).use { picture.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY[quality] ?: 75, it) }
                    callback.onImageCaptured(file.absolutePath)
                } catch (t: Throwable) {
                    callback.onCaptureError(t)
                }
            }
        })
    }

    override fun takePhoto(callback: (Boolean) -> Unit) {
        takePhoto("normal", object : CameraDevice.PhotoCallback {
            override fun onImageCaptured(filePath: String) = callback(true)

            override fun onCaptureError(error: Throwable) = callback(false)
        })
    }

    /**
     * Starts recording the preview frames and the microphone into an mp4 in videoDir.
     */
    override fun startRecording() {
        val view = preview ?: return
        val dir = outputDirs?.videoDir ?: return
        // A second start while recording, or a start with the camera closed, is ignored without
        // notice.
        if (recording || !view.isOpen()) return
        dir.mkdirs()
        val size = view.previewSize
        val manager = AVEncoderManager(context)
        val output = File(dir, "${System.currentTimeMillis()}.mp4")
        manager.outputPath = output.absolutePath
        manager.muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4).apply {
            // MediaMuxer accepts the orientation hint only before it starts, so it is set here, at
            // creation.
            setOrientationHint(view.orientationDegrees)
        }
        val video = VideoEncoder(manager, size.width, size.height)
        val audio = AudioEncoder(manager)
        manager.videoEncoder = video
        manager.audioEncoder = audio
        // Both encoders are started before the frame sink is attached, so the manager's encoders
        // are in place when frames begin to arrive.
        startEncoder(video)
        startEncoder(audio)
        view.addFrameCallback(manager.frameSink)
        audioRecorder = AudioRecorder().also {
            it.listener = manager.audioCallback
            it.start()
        }
        avManager = manager
        // The flag is set last; if any earlier step throws, recording stays false.
        recording = true
    }

    private fun <D> startEncoder(encoder: AbsAVEncoder<D>) {
        // The codec is made on the encoder's own thread once its looper runs; the drain loop writes
        // the output to the muxer from a second thread.
        encoder.pendingTask = Runnable {
            val codec = encoder.createCodec()
            // The codec is configured with no surface and no crypto, and started before it is
            // published in encoder.codec, so the drain loop only sees a started codec.
            codec.configure(encoder.createFormat(), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()
            encoder.codec = codec
            encoder.drainThread = Thread(EncoderDrainLoop(encoder), "${encoder.name}-drain").apply { start() }
        }
        encoder.start()
    }

    override fun stopRecording(callback: CameraDevice.FileReadyCallback?) {
        val manager = avManager ?: return
        if (!recording) return
        // Frames and microphone input are cut off before the encoders are asked to stop.
        preview?.removeFrameCallback(manager.frameSink)
        audioRecorder?.stop()
        audioRecorder = null
        // avManager is cleared at once, but recording stays true until the muxer reports the file,
        // so startRecording stays refused until then.
        avManager = null
        // A callback passed here takes precedence over the one from setFileReadyCallback.
        val onFile = callback ?: fileReadyCallback
        // A single StopMuxerAction is shared by both stop actions, and its callback passes on the
        // final path.
        val stopMuxer = StopMuxerAction(manager) { path ->
            recording = false
            onFile?.onFileReady(path)
        }
        manager.videoEncoder?.stopAsync(VideoStopAction(manager, stopMuxer))
        manager.audioEncoder?.stopAsync(AudioStopAction(manager, stopMuxer))
    }

    /**
     * Turns on scan-code mode: each decoded preview frame goes to callback.
     */
    override fun setScanCallback(callback: CameraDevice.ScanCallback) {
        scanCallback = callback
        preview?.addFrameCallback(scanFrameCallback)
    }

    override fun setFlashMode(flashMode: String) {
        preview?.setFlashMode(flashMode)
    }

    override fun isOpen() = preview?.isOpen() ?: false

    override fun close() {
        // release stops any recording, removes the scan frame callback and closes the preview;
        // close also clears scan mode and the saved params.
        release()
        scanCallback = null
        openParams = null
    }

    override fun release() {
        stopRecording(null)
        preview?.removeFrameCallback(scanFrameCallback)
        preview?.close()
    }

    companion object {
        private val TAG = CameraWrapper::class.java.simpleName
        private val JPEG_QUALITY = mapOf("high" to 90, "normal" to 75, "low" to 50)
    }
}
