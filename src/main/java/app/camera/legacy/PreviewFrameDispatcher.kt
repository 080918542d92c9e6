/*
 * Forwards each non-null legacy preview frame, with the camera's preview size, to every frame
 * callback registered on the wrapped camera.
 */
package app.camera.legacy

import android.hardware.Camera
import app.camera.CameraWrapper2
import java.util.LinkedList

class PreviewFrameDispatcher(private val camera: Camera1) : Camera.PreviewCallback {
    private val listeners = LinkedList<CameraWrapper2.FrameCallback>()

    override fun onPreviewFrame(data: ByteArray?, camera: Camera) {
        if (data == null) return

        // Iterating a copy means a callback that changes the camera's list during dispatch does
        // not disturb this pass.
        this.listeners.addAll(this.camera.frameCallbacks)
        val iterator = this.listeners.iterator()
        while (iterator.hasNext()) {
            val frameCallback = iterator.next()
            frameCallback.onFrame(data, this.camera.previewSize)
        }
        this.listeners.clear()
    }

}
