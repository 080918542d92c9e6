package app.media

import app.camera.CameraManager
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * Runs once permission is granted. Recording starts even when callback is null; only the
 * startRecord:ok result needs a callback.
 */
internal class StartRecordPermissionGranted(private val callback: ICallback?) : (() -> Unit) {
    override fun invoke() {
        val camera = CameraManager.getCurrentCamera()
        camera.startRecording()
        callback?.also {
            val result = JSONObject()
            result.put("errMsg", "startRecord:ok")
            it.onSuccess(result)
        }
    }
}
