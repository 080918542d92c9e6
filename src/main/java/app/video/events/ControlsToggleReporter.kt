/*
 * Tells the page when a player's control bars are shown or hidden, sending an
 * onVideoControlsToggle event keyed by playerId, whose show flag carries the new visibility.
 */
package app.video.events

import app.chat.PageLayout
import app.media.video.VideoController
import app.video.player2.PlayerInstance
import org.json.JSONObject

class ControlsToggleReporter(private val pageCore: PageLayout) : VideoController.ControlBarsToggleListener {
    override fun reportControlsToggle(player: PlayerInstance, value: Boolean) {
        pageCore.subscribeHandler(
            "custom_event_onVideoEvent",
            JSONObject().put("eventName", "onVideoControlsToggle").put("videoPlayerId", player.playerId)
                .put("show", value).toString()
        )
    }
}
