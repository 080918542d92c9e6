/*
 * Wraps the legacy android.hardware.Camera API in a TextureView that shows the preview and
 * implements CameraWrapper2. openCamera defers itself through pendingStart until TextureListener
 * reports a surface and its size. It then works out the display orientation, opens the device,
 * picks preview, thumbnail and picture sizes with chooseBestSize, and scales the view with
 * computeTransform. The previewing and capturing flags make repeated startPreview, stopPreview and
 * takePicture calls do nothing. Frame listeners are served by one shared preview callback, which
 * is registered only while the listener list is non-empty.
 */
package app.camera.legacy

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.Camera
import android.view.Surface
import android.view.TextureView
import app.camera.CameraWrapper2
import app.camera.CameraWrapper2.FrameCallback
import app.camera.CameraWrapper2.IntPair
import app.camera.CameraWrapper2.Size
import app.camera.PictureResultHandler
import app.util.updateCameraParameters
import java.util.LinkedList
import kotlin.math.max

/**
 * 封装 Android 旧版相机 API 的预览控件
 */
class Camera1(context: Context) : TextureView(context), CameraWrapper2 {

    /**
     * Null whenever the device is closed; isOpen and most methods test it before touching the
     * hardware.
     */
    private var camera: Camera? = null

    /**
     * True from takePicture until its JPEG callback returns, so a second shot requested meanwhile
     * is ignored.
     */
    private var capturing = false

    /**
     * Tracks whether the preview runs, so startPreview and stopPreview return early when called
     * twice.
     */
    private var previewing = false

    /**
     * Id of the open camera, -1 until the first successful open; openCamera compares against it to
     * decide whether to reopen.
     */
    private var cameraId = -1

    private var cameraIds: IntPair? = null

    /**
     * Set by openCamera when no surface texture exists yet, and run by TextureListener
     * once one is available.
     */
    internal var pendingStart: Runnable? = null

    /**
     * Clockwise degrees passed to setDisplayOrientation and handed to picture handlers, computed
     * in openCamera.
     */
    private var displayOrientation = 0

    /**
     * Surface size in pixels, written by TextureListener and read by openCamera, so it stays 0 x 0
     * until the surface exists.
     */
    val surfaceSize = Size(0, 0)

    /**
     * Filled in openCamera: width is the preferred resolution and height follows the surface
     * aspect ratio.
     */
    override val fixedSurfaceSize = Size(0, 0)

    override val orientationDegrees get() = displayOrientation

    /**
     * Reads the live preview size from the camera parameters on each access and writes it into one
     * reused Size, so every caller gets the same object; it reports 0 x 0 when closed.
     */
    override val previewSize: Size
        get() {
            if (isOpen()) {
                val size = camera!!.parameters.previewSize
                previewSizeCache.setSize(size.width, size.height)
            } else {
                previewSizeCache.setSize(0, 0)
            }
            return previewSizeCache
        }

    private val previewSizeCache = Size(0, 0)

    /**
     * Empty when the camera is closed or reports no flash mode.
     */
    val flashMode: String
        get() = camera?.parameters?.flashMode ?: ""

    /**
     * Does nothing when closed or already in the requested mode; otherwise the preview is paused
     * around the change, and an unsupported mode leaves the current one in place.
     */
    override fun setFlashMode(flashMode: String) {
        if (!isOpen()) return
        camera?.updateCameraParameters {
            val params = this
            if (params.flashMode == flashMode) return@updateCameraParameters
            stopPreview()
            if (params.supportedFlashModes?.contains(flashMode) == true) params.flashMode = flashMode
            startPreview()
        }
    }

    val maxZoom: Int
        get() = camera?.parameters?.maxZoom ?: 0

    /**
     * Scans every camera and keeps the last back-facing and last front-facing id found, -1 for a
     * missing side; the first pair computed is cached in cameraIds and returned on later calls.
     */
    override val supportedCameraIds: IntPair
        get() {
            var backId = -1
            var frontId = -1
            Camera.CameraInfo().apply {
                for (id in 0 until Camera.getNumberOfCameras()) {
                    Camera.getCameraInfo(id, this)
                    if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) backId = id
                    else if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) frontId = id
                }
            }
            return cameraIds ?: IntPair(backId, frontId).also { cameraIds = it }
        }

    private val frameCallbacks = LinkedList<FrameCallback>()

    /**
     * One PreviewCallback shared by all frame listeners.
     */
    private val previewCallback = PreviewFrameDispatcher(this)

    private /* static */ class PreviewFrameDispatcher(private val view: Camera1) :
        Camera.PreviewCallback {

        // Drops null frames and passes each frame, with the current preview size, to the listeners
        // in the order they were added.
        override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
            if (data == null) return
            view.frameCallbacks.forEach { it.onFrame(data, view.previewSize) }
        }

    }

    private val errorCallback = ErrorLogger

    init {
        // Goes through super because the override below throws, so this internal listener cannot
        // be replaced.
        super.setSurfaceTextureListener(TextureListener(this))
    }

    /**
     * Assumes the view's context is an Activity; returns a Surface.ROTATION_* constant.
     */
    private fun getActivityOrientation(): Int {
        val defaultDisplay = (context as Activity).windowManager.defaultDisplay
        return defaultDisplay.rotation
    }

    /**
     * Returns the first entry of FOCUS_MODES that the camera supports, in list order, or the
     * camera's first supported mode if none match; a camera offering only auto and fixed gets
     * auto.
     */
    private fun getBestFocusMode(): String {
        val supportedModes = camera!!.parameters.supportedFocusModes
        var bestMode = supportedModes[0]
        for ((mode) in FOCUS_MODES) {
            if (supportedModes.contains(mode)) {
                bestMode = mode
                break
            }
        }
        return bestMode
    }

    fun stopPreview() {
        val c = camera ?: return
        if (!previewing) return
        try {
            c.stopPreview()
            previewing = false
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Detaches callbacks, stops the preview and releases the device, then clears the frame
     * listeners, so they must be added again after reopening.
     */
    override fun close() {
        if (!isOpen()) return
        camera?.apply {
            setErrorCallback(null)
            setPreviewCallback(null)
            this@Camera1.stopPreview()
            release()
        }
        frameCallbacks.clear()
        camera = null
        capturing = false
    }

    override fun isOpen() = camera != null

    override fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        throw UnsupportedOperationException("Do not call this for Camera1")
    }

    /**
     * Ignored when closed or while a capture is pending. The callback must be a
     * PictureResultHandler. It receives the JPEG bytes and displayOrientation, and then the
     * preview is restarted, because taking a picture stops it.
     */
    override fun takePicture(callback: CameraWrapper2.PictureCallback) {
        if (!isOpen() || capturing) return
        capturing = true
        camera?.takePicture(
            null, null,
            object : Camera.PictureCallback {
                override fun onPictureTaken(data: ByteArray, camera: Camera?) {
                    (callback as PictureResultHandler).handlePicture(data, displayOrientation)
                    this@Camera1.camera?.startPreview()
                    previewing = true
                    capturing = false
                }
            }
        )
    }

    override fun openCamera(
        cameraId: Int,
        preferResolution: Int,
        flashMode: String,
        openCallback: (success: Boolean) -> Unit
    ) {
        // No surface yet: the whole request is stored and rerun by TextureListener once the
        // surface and its size are known.
        if (surfaceTexture == null) {
            pendingStart = Runnable {
                openCamera(cameraId, preferResolution, flashMode, openCallback)
            }
            return
        }
        // A different id closes and reopens; the same id returns without calling openCallback.
        if (isOpen()) {
            if (this.cameraId != cameraId) {
                close()
                this.openCamera(cameraId, preferResolution, flashMode, openCallback)
            }
            return
        }
        Camera.CameraInfo().apply {
            Camera.getCameraInfo(cameraId, this)
            val rotation = getActivityOrientation()
            val degrees = when (rotation) {
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }
            // Front cameras are mirrored, so the sum of sensor and display rotation is negated,
            // while back cameras subtract. Example: a front sensor at 270 with ROTATION_90 gives
            // (360 - 360 % 360) % 360 = 0; a back sensor at 90 gives 0 with ROTATION_90 and 90
            // with ROTATION_0.
            displayOrientation =
                if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - (orientation + degrees) % 360) % 360
                else (orientation - degrees + 360) % 360
        }
        // On failure openCallback(false) is called and the field is left null.
        try {
            camera = Camera.open(cameraId)
        } catch (t: Throwable) {
            t.printStackTrace()
            openCallback(false)
            camera?.release()
            camera = null
            return
        }
        camera?.setDisplayOrientation(displayOrientation)
        // Example: preferResolution 720 on a 1080 x 1920 surface gives 720 x 1280.
        fixedSurfaceSize.apply {
            width = preferResolution
            height = (preferResolution.toFloat() / surfaceSize.width * surfaceSize.height).toInt()
        }
        // The preview size is chosen first because the picture size prefers that same size or its
        // aspect ratio.
        camera?.updateCameraParameters {
            val params = this
            val previewSize = chooseBestSize(
                surfaceSize.width, surfaceSize.height, displayOrientation,
                preferResolution, params.supportedPreviewSizes, null
            )
            params.setPreviewSize(previewSize.width, previewSize.height)
            val thumbnailSize = chooseBestSize(
                surfaceSize.width, surfaceSize.height, displayOrientation,
                preferResolution, params.supportedJpegThumbnailSizes, null
            )
            params.setJpegThumbnailSize(thumbnailSize.width, thumbnailSize.height)
            val pictureSize = chooseBestSize(
                surfaceSize.width, surfaceSize.height, displayOrientation,
                preferResolution, params.supportedPictureSizes, previewSize
            )
            params.setPictureSize(pictureSize.width, pictureSize.height)
            if (params.supportedPreviewFormats.contains(ImageFormat.NV21)) {
                params.previewFormat = ImageFormat.NV21
            }
            params.focusMode = getBestFocusMode()
            if (params.supportedFlashModes?.contains(flashMode) == true) params.flashMode =
                flashMode
            // Queued on the view so the matrix is set on the UI thread after this call.
            post {
                setTransform(
                    computeTransform(
                        previewSize,
                        displayOrientation,
                        surfaceSize.width,
                        surfaceSize.height
                    )
                )
            }
        }
        camera?.setPreviewTexture(surfaceTexture)
        camera?.setErrorCallback(errorCallback)
        // The shared preview callback is reattached only if listeners remain, matching the rule in
        // addFrameCallback.
        if (frameCallbacks.isNotEmpty()) camera?.setPreviewCallback(previewCallback)
        startPreview()
        // cameraId is recorded only after a successful open.
        this.cameraId = cameraId
        openCallback(true)
    }

    fun startPreview() {
        val c = camera ?: return
        if (previewing) return
        try {
            c.startPreview()
            previewing = true
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Starts a focus pass if the mode needs one, then delivers only the next preview frame to
     * callback.
     */
    override fun setOneShotFrameCallback(callback: FrameCallback) {
        autoFocus(EmptyAutoFocusCallback())
        camera?.setOneShotPreviewCallback(object : Camera.PreviewCallback {
            override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
                data?.also { callback.onFrame(it, previewSize) }
            }
        })
    }

    override fun addFrameCallback(callback: FrameCallback) {
        if (frameCallbacks.contains(callback)) return
        // The first listener registers the shared callback with the camera; removeFrameCallback
        // unregisters it when the last one leaves.
        if (frameCallbacks.isEmpty()) camera?.setPreviewCallback(previewCallback)
        frameCallbacks.add(callback)
    }

    override fun removeFrameCallback(callback: FrameCallback) {
        if (!frameCallbacks.contains(callback)) return
        frameCallbacks.remove(callback)
        if (frameCallbacks.isEmpty()) camera?.setPreviewCallback(null)
    }

    override fun autoFocus(listener: CameraWrapper2.FocusListener?) {
        if (!isOpen()) return
        // Only modes marked true in FOCUS_MODES start a focus pass; other modes, or modes missing
        // from the list, skip it, and the listener is never called.
        val needAutoFocus = FOCUS_MODES.find { it.first == camera!!.parameters.focusMode }?.second ?: false
        if (needAutoFocus) {
            camera?.autoFocus(FocusCallbackAdapter(listener))
        }
    }

    private /* static */ class FocusCallbackAdapter(private val listener: CameraWrapper2.FocusListener?) :
        Camera.AutoFocusCallback {

        override fun onAutoFocus(success: Boolean, camera: Camera?) {
            listener?.onFocus(success)
        }

    }

    companion object {

        /**
         * Used by ErrorLogger as its log tag.
         */
        internal val TAG = Camera1::class.java.simpleName

        /** 聚焦模式, 如果 second 是 true, 则该 mode 需要手动聚焦 */
        private val FOCUS_MODES = listOf(
            "continuous-video" to false,
            "continuous-picture" to false,
            Camera.Parameters.FOCUS_MODE_AUTO to true,
            Camera.Parameters.FOCUS_MODE_INFINITY to false,
            Camera.Parameters.FOCUS_MODE_FIXED to false
        )

    }

    /**
     * 选择 [c] 中最合适的分辨率
     *
     * @param sw  显示区域宽
     * @param sh  显示区域高
     * @param o   显示区域方向
     * @param cw  期望宽度
     * @param c   解析度列表
     * @param pc  当前的预览分辨率, 当 [c] 列表为 picture 列表时使用
     *
     * @return 符合条件的分辨率
     */
    fun chooseBestSize(
        sw: Int, sh: Int, o: Int, cw: Int,
        c: List<Camera.Size>, pc: Camera.Size?
    ): Camera.Size {
        // Target height matching the surface aspect for width cw; cw 720 on a 1080 x 1920 surface
        // gives 1280.
        val ch = (cw * 1.0f / sw * sh).toInt()

        // For picture sizes: use the preview size itself if offered, else the first size with
        // exactly the same aspect ratio whose short side reaches max(cw, ch). With preview 1280 x
        // 720, cw 720 and ch 1280, 1920 x 1080 fails (1080 < 1280) and 2560 x 1440 passes.
        if (pc != null) {
            if (c.contains(pc)) return pc
            val sameSizeRatio = c.filter { size ->
                val widthFactor = size.width / pc.width.toFloat()
                val heightFactor = size.height / pc.height.toFloat()
                widthFactor == heightFactor && Math.min(size.width, size.height) >= Math.max(
                    cw,
                    ch
                )
            }
            if (sameSizeRatio.isNotEmpty()) return sameSizeRatio.first()
        }

        // Camera sizes are landscape; for 90 or 270 the width and height are swapped so they
        // compare with a portrait surface, and index keeps each size's position in c.
        val sizes = if (o == 0 || o == 180)
            c.mapIndexed { index, size -> IndexedSize(index, size.width, size.height) }
        else
            c.mapIndexed { index, size -> IndexedSize(index, size.height, size.width) }

        // Step 1: 优先选择短边达标的
        val longSide = sizes.filter { Math.min(it.width, it.height) >= cw }
            .sortedWith(SizeAreaComparator(cw))
        // longSide holds the sizes whose short side reaches cw, sorted ascending by
        // SizeAreaComparator, so its last entry has the highest score.
        var bestSize: IndexedSize? = null
        // Step 2: 找到宽高都达标的解析度
        val strictWidthHeight = longSide.filter { it.width >= cw && it.height >= ch }
        // Prefer the highest-scoring size that also covers ch. With o 90, cw 720 and ch 1280, both
        // 720 x 1280 and 1080 x 1920 qualify after swapping, and 1080 x 1920 scores higher.
        if (strictWidthHeight.isNotEmpty()) {
            bestSize = strictWidthHeight.last()
        }
        if (bestSize == null) {
            if (longSide.isNotEmpty()) {
                bestSize = longSide.last()
            }
        }
        // If no size reaches cw, the last entry of c is taken whatever its size; an empty c throws
        // here.
        if (bestSize == null) {
            bestSize = sizes.last()
        }

        // Maps back through index so the camera's own Size object is returned.
        return c[bestSize.index]
    }

    /**
     * 计算变换后的矩阵, 根据显示的元素尺寸
     *
     * @param s  分辨率尺寸
     * @param o  分辨率方向
     * @param dw 显示区域宽
     * @param dh 显示区域高
     *
     * @return 变换后能正确显示的矩阵
     */
    fun computeTransform(s: Camera.Size, o: Int, dw: Int, dh: Int): Matrix {
        // 根据旋转角度决定宽高的值
        val vw: Int // view's width
        val vh: Int // view's height
        // At 90 or 270 the buffer is rotated, so its width and height swap to match the view.
        if (o == 0 || o == 180) {
            vw = s.width
            vh = s.height
        } else {
            vw = s.height
            vh = s.width
        }

        // 根据比例因子变换尺寸
        val scaleFactor = max(dw / vw.toFloat(), dh / vh.toFloat())
        // The larger axis ratio makes the scaled frame cover the view on both axes, cropping the
        // overflow on one. Example: a 1080 x 1920 view with a swapped 720 x 960 preview gives
        // ratios 1.5 and 2.0, so the frame is scaled to 1440 x 1920.
        val nw = vw * scaleFactor // new width
        val nh = vh * scaleFactor // new height

        return Matrix().apply {
            // Maps the view rect onto a rect of the scaled size centred on it, undoing
            // TextureView's stretch-to-fill; with nw 1440 and dw 1080, x runs from -180 to 1260.
            setRectToRect(
                RectF(0f, 0f, dw.toFloat(), dh.toFloat()), // src
                // dst
                RectF(-(nw - dw) / 2, -(nh - dh) / 2, (nw + dw) / 2, (nh + dh) / 2),
                Matrix.ScaleToFit.FILL
            )
        }
    }

    /** 空的自动聚焦事件监听器 */
    private /* static */ class EmptyAutoFocusCallback : CameraWrapper2.FocusListener {
        /**
         * Ignores the result; setOneShotFrameCallback uses it only to trigger focus.
         */
        override fun onFocus(success: Boolean) {
        }
    }

    /**
     * Keeps the position in the original list so the camera's Size can be returned after the
     * dimensions are swapped.
     */
    private /* static */ class IndexedSize(val index: Int, width: Int, height: Int) :
        Size(width, height)

    /** 分辨率面积比较器 */
    private /* static */ class SizeAreaComparator(private val minSide: Int) :
        Comparator<IndexedSize> {
        /**
         * Scores a size as (short side - minSide + 1) times its long side, in ascending order; cw
         * 720 scores 1280 x 720 as 1280 and 1920 x 1080 as 693120.
         */
        override fun compare(o1: IndexedSize, o2: IndexedSize): Int {
            val area1 =
                (Math.min(o1.width, o1.height) - minSide + 1) * Math.max(o1.width, o1.height)
            val area2 =
                (Math.min(o2.width, o2.height) - minSide + 1) * Math.max(o2.width, o2.height)
            return compareValues(area1, area2)
        }
    }
}
