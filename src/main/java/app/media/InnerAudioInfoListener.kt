/*
 * Listens for player info notifications and forwards only the buffering-start case to the audio
 * context as onWaiting. The other listed codes and any unlisted ones are ignored. It returns true
 * for every code, which tells the player the info was handled.
 */
package app.media

import android.media.MediaPlayer
import com.syvonix.lib.applet.client.FinAppTrace

class InnerAudioInfoListener(private val innerAudioContext: InnerAudioContext) : MediaPlayer.OnInfoListener {
    override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        FinAppTrace.d("InnerAudioContext", "onInfo $mp, $what, $extra")
        when (what) {
            MediaPlayer.MEDIA_INFO_UNKNOWN -> {
            }

            // 开始播放
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> {
            }

            MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> {
            }

            // 开始缓冲，需要等待
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> {
                innerAudioContext.dispatchEvent("onWaiting")
            }
        }
        return true
    }
}
