package app.camera

/**
 * Receives the JPEG bytes of a taken picture with the display orientation they were shot at.
 */
interface PictureResultHandler : CameraWrapper2.PictureCallback {
    /**
     * Any handler must implement handlePicture and every member of CameraWrapper2.PictureCallback,
     * since this interface extends it.
     */
    fun handlePicture(data: ByteArray, orientation: Int)
}
