/*
 * Receives camera ready and closed notifications and ignores both.
 */
package app.scanner

import app.camera.CameraManager

class CameraStateAdapter(component: CameraComponent) : CameraManager.CameraCallback {
    override fun onCameraReady(tag: Int) {}

    override fun onCameraClosed(tag: Int) {}
}
