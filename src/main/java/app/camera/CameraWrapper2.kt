/*
 * Declares a camera back end. openCamera takes an id, a preferred resolution and a flash mode, and
 * reports success through a callback. An opened camera offers autofocus, picture taking and flash
 * changes. It also delivers preview frames as byte arrays, each with its Size, to registered
 * FrameCallbacks.
 */
package app.camera

interface CameraWrapper2 {

    fun autoFocus(listener: CameraWrapper2.FocusListener?)

    interface FocusListener {
        /**
         * 聚焦结果
         */
        fun onFocus(success: Boolean)
    }

    fun takePicture(callback: CameraWrapper2.PictureCallback)

    interface PictureCallback

    fun removeFrameCallback(callback: CameraWrapper2.FrameCallback)

    fun addFrameCallback(callback: CameraWrapper2.FrameCallback)

    fun setOneShotFrameCallback(callback: CameraWrapper2.FrameCallback)

    interface FrameCallback {
        fun onFrame(data: ByteArray, size: CameraWrapper2.Size)
    }

    /**
     * Width and height are mutable: setSize updates both in place, so one instance can be reused,
     * and toString prints both values.
     */
    open class Size(var width: Int, var height: Int) {
        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

        override fun toString(): String {
            return "Size(width=$width, height=$height)"
        }
    }

    val orientationDegrees: Int

    val previewSize: Size

    fun openCamera(cameraId: Int, preferResolution: Int, flashMode: String, openCallback: (success: Boolean) -> Unit)


    val supportedCameraIds: CameraWrapper2.IntPair

    /**
     * 设置闪光灯模式
     */
    fun setFlashMode(flashMode: String)

    /**
     * 是否打开
     */
    fun isOpen(): Boolean

    /**
     * 释放资源
     */
    fun close()

    val fixedSurfaceSize: Size

    class IntPair(val first: Int, val second: Int)
}
