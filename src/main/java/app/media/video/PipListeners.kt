package app.media.video

import android.view.View
import app.video.player2.VideoPlayer
import com.syvonix.lib.applet.client.FinAppTrace

/**
 * Logs the state changes of the player shown picture-in-picture.
 */
object PipStateListener : VideoPlayer.PlayerStateListener {
    override fun onStateChanged(player: VideoPlayer, state: Int) {
        // Only logs; it does not change the player or the view.
        FinAppTrace.d("PipPlayer", "player ${player.playerId} state=$state")
    }
}

/**
 * Shows the playing position on the picture-in-picture view's progress bar.
 */
class PipProgressListener(private val pip: PipPlayerView) : VideoPlayer.PlayerProgressListener {
    override fun onProgress(player: VideoPlayer, position: Int, duration: Int) {
        // The max is set before the progress, because ProgressBar clamps the progress to the
        // current max.
        pip.progressBar.max = duration
        pip.progressBar.progress = position
    }
}

/**
 * The close button: lets go of the player and tells the owner.
 */
class PipCloseClickListener(private val pip: PipPlayerView) : View.OnClickListener {
    override fun onClick(v: View) {
        // The player is released before the owner is told. With no callback set, only the release
        // happens.
        pip.release()
        pip.internalCloseCallback?.invoke()
    }
}
