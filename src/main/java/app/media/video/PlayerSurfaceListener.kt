package app.media.video

import android.graphics.SurfaceTexture
import android.view.Surface
import android.view.TextureView

internal class PlayerSurfaceListener(
    val host: PipPlayerView
) : TextureView.SurfaceTextureListener {

    /**
     * The host's surfaceReadyCallback hook is invoked with the new surface and cleared, so it runs
     * at most once.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        host.surface = Surface(surface)
        host.surfaceReadyCallback?.invoke(host.surface!!)
        host.surfaceReadyCallback = null
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
    }

    /**
     * Returning false means TextureView will not release the SurfaceTexture on its own.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        host.surfaceReadyCallback = null
        return false
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

}
