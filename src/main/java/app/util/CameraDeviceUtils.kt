package app.util

import app.camera.CameraDevice

/**
 * Brings back a camera that was released while another one was on top of it.
 */
fun prepareCamera(camera: CameraDevice) {
    camera.resetCamera()
}

/**
 * Opens a released camera again; an open camera is left as it is.
 */
fun CameraDevice.resetCamera() {
    if (!isOpen()) {
        reopen()
    }
}

/**
 * Ends a running recording so its file is complete before the preview goes away.
 */
fun CameraDevice.resetPreview() {
    if (isRecording) {
        stopRecording()
    }
}
