package app.media

import app.camera.CameraDevice
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject
import java.io.File

internal class TakePhotoCallback(private val recorder: CameraModule, private val callback: ICallback?) : CameraDevice.PhotoCallback {

    override fun onImageCaptured(filePath: String) {
        // img capture successfully
        val tempImg = File(filePath)
        val tempImgNew = File(tempImg.parentFile, "tmp_${tempImg.name}")
        tempImg.renameTo(tempImgNew)
        val tempImagePath = "finfile://${tempImgNew.name}"
        recorder.mainHandler.post {
            callback?.also {
                val result = JSONObject()
                result.put("errMsg", "takePhoto:ok")
                result.put("tempImagePath", tempImagePath)
                it.onSuccess(result)
            }
        }
    }

    /**
     * Failure is reported on the calling thread, unlike success, which is posted to the main
     * thread.
     */
    override fun onCaptureError(error: Throwable) {
        // img capture fail
        callback?.onFail()
    }

}
