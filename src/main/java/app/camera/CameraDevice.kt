package app.camera

import android.content.Context
import com.syvonix.lib.applet.model.CameraParams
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

    interface ShutterCallback

    interface PreviewCallback

    class OutputDirs(
        val photoDir: File,
        val videoDir: File
    )

    fun configure(
        cameraWrapper: CameraWrapper2,
        outputDirs: CameraDevice.OutputDirs,
        shutterCallback: CameraDevice.ShutterCallback
    )

    fun setPreviewCallback(callback: CameraDevice.PreviewCallback)

    fun startRecording(thumbFilePath: String, callback: CameraDevice.RecordCallback)

    fun stopRecording()

    interface ErrorCallback

    fun setErrorCallback(callback: ErrorCallback)

    fun takePhoto(callback: (Boolean) -> Unit)

    fun startPreview()

    fun setFlashMode(flashMode: String)

    interface RecordCallback

    fun isPreviewing(): Boolean

    fun isRecording(): Boolean

    fun isOpen(): Boolean

    /**
     * CameraManager calls close when popping a camera and when handling closeCamera.
     */
    fun close()

    /**
     * CameraManager calls release on the old top when a different camera is opened over it.
     */
    fun release()
}
