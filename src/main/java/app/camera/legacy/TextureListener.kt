/*
 * Feeds surface texture events back into Camera1: it keeps surfaceSize current and runs, once, any
 * open request that waited for the surface.
 */
package app.camera.legacy

import android.graphics.SurfaceTexture
import android.view.TextureView

/**
 * 相机预览控件的 SurfaceTextureListener
 */
internal class TextureListener(val view: Camera1) : TextureView.SurfaceTextureListener {

    /** Surface准备完毕后的回调 */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        view.surfaceSize.width = width
        view.surfaceSize.height = height
        // The size is stored first because the deferred openCamera reads it, and pendingStart is
        // cleared afterwards so it runs only once.
        view.pendingStart?.run()
        view.pendingStart = null
    }

    /** Surface大小发生变化后的回调 */
    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        // Only the stored size changes; an open camera keeps its sizes and transform until it is
        // reopened.
        view.surfaceSize.width = width
        view.surfaceSize.height = height
    }

    /** Surface销毁时的回调 */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        // Returning true lets the TextureView release the surface texture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

}
