package app.camera

import android.content.Context
import com.syvonix.lib.applet.model.CameraParams
import org.json.JSONObject
import java.io.File

/**
 * A camera identified by cameraId. CameraManager calls it either through its proxy or directly
 * from the stack.
 */
interface CameraDevice {

    val cameraId: Int

    /**
     * The result of opening is reported as a Boolean to the callback.
     */
    fun open(context: Context, params: CameraParams, callback: (Boolean) -> Unit)

    /**
     * Called by configure once the preview and output folders are in place.
     */
    interface ShutterCallback {
        fun onReady()
    }

    /**
     * Receives the path of a finished recording.
     */
    interface FileReadyCallback {
        fun onFileReady(filePath: String)
    }

    class OutputDirs(
        val photoDir: File,
        val videoDir: File
    )

    fun configure(
        cameraWrapper: CameraWrapper2,
        outputDirs: CameraDevice.OutputDirs,
        shutterCallback: CameraDevice.ShutterCallback
    )

    fun setFileReadyCallback(callback: CameraDevice.FileReadyCallback)

    fun takePhoto(quality: String, callback: CameraDevice.PhotoCallback)

    fun stopRecording(callback: CameraDevice.FileReadyCallback? = null)

    /**
     * Set in scan-code mode; receives each decoded code.
     */
    interface ScanCallback {
        fun onScanCode(result: JSONObject)
    }

    fun setScanCallback(callback: ScanCallback)

    fun takePhoto(callback: (Boolean) -> Unit)

    fun startRecording()

    fun setFlashMode(flashMode: String)

    interface PhotoCallback {
        fun onImageCaptured(filePath: String)

        fun onCaptureError(error: Throwable)
    }

    /**
     * True while the camera feeds scan frames (scan-code mode).
     */
    val isScanning: Boolean

    val isRecording: Boolean

    fun isOpen(): Boolean

    /**
     * CameraManager calls close when popping a camera and when handling closeCamera.
     */
    fun close()

    /**
     * CameraManager calls release on the old top when a different camera is opened over it.
     */
    fun release()

    /**
     * Opens the camera again with the parameters of the last open, after release.
     */
    fun reopen()
}
