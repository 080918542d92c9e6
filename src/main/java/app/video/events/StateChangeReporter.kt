/*
 * Maps numeric player states to page events: 2 is preloaded, 3 is loaded metadata with size and
 * duration, 4 is play, 5 and 6 are pause, and 7 is ended. Any other state sends nothing.
 */
package app.video.events

import app.chat.PageLayout
import app.video.player2.PlayerInstance
import app.video.player2.VideoPlayer
import org.json.JSONObject

class StateChangeReporter(private val pageCore: PageLayout) : VideoPlayer.PlayerStateListener {
    override fun onStateChanged(player: VideoPlayer, state: Int) {
        // Only state 3 adds width, height and duration, and it sends them as read, without the
        // division by 1000 used by the time and seek reporters.
        val event = when (state) {
            2 -> JSONObject().put("eventName", "onVideoPreloadedMetaData")
            3 -> {
                val playerInstance = player as PlayerInstance
                JSONObject().put("eventName", "onVideoLoadedMetaData")
                    .put("width", playerInstance.videoWidth)
                    .put("height", playerInstance.videoHeight)
                    .put("duration", playerInstance.duration)
            }
            4 -> JSONObject().put("eventName", "onVideoPlay")
            5, 6 -> JSONObject().put("eventName", "onVideoPause")
            7 -> JSONObject().put("eventName", "onVideoEnded")
            else -> null
        }
        // The player id is added after the branch, so every emitted event carries it.
        if (event != null) {
            event.put("videoPlayerId", (player as PlayerInstance).playerId)
            pageCore.subscribeHandler("custom_event_onVideoEvent", event.toString())
        }
    }
}
