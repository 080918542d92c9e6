/*
 * Logs legacy camera error codes under the Camera1 tag.
 */
package app.camera.legacy

import android.hardware.Camera
import app.log.Logger

internal object ErrorLogger : Camera.ErrorCallback {
    override fun onError(error: Int, camera: Camera?) {
        Logger.log("camera onError: ", error, Camera1.TAG)
    }
}
