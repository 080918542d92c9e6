/*
 * Forwards playback progress as an onVideoTimeUpdate event, with duration and current time each
 * divided by 1000 using integer division.
 */
package app.video.events

import app.chat.PageLayout
import app.video.player2.PlayerInstance
import app.video.player2.VideoPlayer
import org.json.JSONObject

class TimeUpdateReporter(private val pageCore: PageLayout) : VideoPlayer.PlayerProgressListener {
    override fun onProgress(player: VideoPlayer, currentPosition: Int, duration: Int) {
        // Example: currentPosition 65900 and duration 120000 send currentTime 65 and duration 120.
        val data = JSONObject().put("eventName", "onVideoTimeUpdate").put("duration", duration / 1000)
            .put("currentTime", currentPosition / 1000)
            .put("videoPlayerId", (player as PlayerInstance).playerId).toString()
        pageCore.subscribeHandler("custom_event_onVideoEvent", data)
    }
}
