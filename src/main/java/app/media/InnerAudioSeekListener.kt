/*
 * Reports onSeeked when the player finishes a seek, matching the onSeeking event that was sent
 * when seek was called.
 */
package app.media

import android.media.MediaPlayer
import com.syvonix.lib.applet.client.FinAppTrace

class InnerAudioSeekListener(private val innerAudioContext: InnerAudioContext) : MediaPlayer.OnSeekCompleteListener {
    override fun onSeekComplete(mp: MediaPlayer) {
        FinAppTrace.d("InnerAudioContext", "onSeekComplete $mp")
        innerAudioContext.dispatchEvent("onSeeked")
    }
}
