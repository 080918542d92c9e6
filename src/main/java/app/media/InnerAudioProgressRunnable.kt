/*
 * Sends onTimeUpdate only while the player is playing, but reposts the context's progress runnable
 * every 200 ms whether or not it is playing, until the runnable is removed.
 */
package app.media

import app.task.mainHandler

class InnerAudioProgressRunnable(private val innerAudioContext: InnerAudioContext) : Runnable {
    override fun run() {
        if (innerAudioContext.mediaPlayer.isPlaying) {
            innerAudioContext.dispatchEvent("onTimeUpdate")
        }
        mainHandler.postDelayed(innerAudioContext.progressUpdater!!, 200)
    }
}
