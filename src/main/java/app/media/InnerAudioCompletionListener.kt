/*
 * Reacts to the player reaching the end of the media by reporting onEnded to the audio context and
 * halting its periodic progress updates. With looping on, the platform player restarts instead of
 * calling this.
 */
package app.media

import android.media.MediaPlayer
import com.syvonix.lib.applet.client.FinAppTrace

class InnerAudioCompletionListener(private val innerAudioContext: InnerAudioContext) : MediaPlayer.OnCompletionListener {
    override fun onCompletion(mp: MediaPlayer) {
        FinAppTrace.d("InnerAudioContext", "onCompletion $mp")
        innerAudioContext.dispatchEvent("onEnded")
        innerAudioContext.stopProgressUpdates()
    }
}
