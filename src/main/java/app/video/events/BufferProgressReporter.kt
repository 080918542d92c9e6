/*
 * Turns each buffering update into an onVideoProgress JSON event for the page, tagged with the
 * player's id and the buffered percentage.
 */
package app.video.events

import app.chat.PageLayout
import app.video.player2.PlayerInstance
import app.video.player2.VideoPlayer
import org.json.JSONObject

class BufferProgressReporter(private val pageCore: PageLayout) : VideoPlayer.PlayerBufferListener {
    override fun onBufferingUpdate(player: VideoPlayer, percent: Int) {
        // Casting to PlayerInstance throws for any other VideoPlayer type.
        pageCore.subscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject().put("eventName", "onVideoProgress")
                .put("videoPlayerId", (player as PlayerInstance).playerId).put("buffered", percent).toString()
        )
    }
}
