/*
 * Sends an onVideoSeeked event after a seek completes, reporting the player's current position.
 */
package app.video.events

import app.chat.PageLayout
import app.video.player2.PlayerInstance
import app.video.player2.VideoPlayer
import org.json.JSONObject

class SeekReporter(private val pageCore: PageLayout) : VideoPlayer.SeekedListener {
    override fun reportSeeked(player: VideoPlayer) {
        val event = JSONObject().put("eventName", "onVideoSeeked")
        val playerInstance = player as PlayerInstance
        // The position is divided by 1000 before sending; for an integer position, 12750 becomes
        // 12.
        pageCore.subscribeHandler(
            "custom_event_onVideoEvent",
            event.put("videoPlayerId", playerInstance.playerId)
                .put("position", playerInstance.currentPosition / 1000).toString()
        )
    }
}
