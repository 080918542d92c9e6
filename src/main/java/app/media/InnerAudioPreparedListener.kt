/*
 * Runs once the asynchronous prepare finishes: it reports onCanplay, moves to the configured start
 * time, and starts playback only when autoPlay is set.
 */
package app.media

import android.media.MediaPlayer

class InnerAudioPreparedListener(private val innerAudioContext: InnerAudioContext) : MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer) {
        innerAudioContext.dispatchEvent("onCanplay")
        // seek() takes seconds and converts them to milliseconds itself
        innerAudioContext.seek(innerAudioContext.startTimeSeconds)
        if (innerAudioContext.autoPlay) {
            innerAudioContext.play()
        }
    }
}
