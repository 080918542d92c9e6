/*
 * Passes TextureView surface events into VideoView2. When the texture becomes available, it wraps
 * it in a Surface, runs and clears the pending ready callback, refits, and then notifies
 * surfaceCallback. On destruction it clears the surface and the pending callback before notifying.
 * Returning true lets the TextureView release the SurfaceTexture itself, and a size change only
 * triggers a refit.
 */
package app.media.video

import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Surface
import android.view.TextureView

internal class VideoViewSurfaceListener(
    val videoView: VideoView2
) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture?, width: Int, height: Int) {
        Log.v("VideoView", "onSurfaceTextureAvailable ($width * $height)")
        videoView.apply {
            this.surface = Surface(surface)
            videoView.surfaceReadyCallback?.invoke(this.surface!!)
            videoView.surfaceReadyCallback = null
            handleFitMode()
        }
        videoView.surfaceCallback?.onSurfaceCreated(videoView.surface!!)
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture?): Boolean {
        Log.v("VideoView", "onSurfaceTextureDestroyed")
        videoView.surface = null
        videoView.surfaceReadyCallback = null
        videoView.surfaceCallback?.onSurfaceDestroyed()
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture?, width: Int, height: Int) {
        videoView.handleFitMode()
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture?) {
    }

}
