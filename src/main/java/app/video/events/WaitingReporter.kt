/*
 * Sends an onVideoWaiting event when an info callback reports code 701; every other info code is
 * ignored.
 */
package app.video.events

import app.chat.PageLayout
import app.video.player2.PlayerInstance
import app.video.player2.VideoPlayer
import org.json.JSONObject

class WaitingReporter(private val pageCore: PageLayout) : VideoPlayer.PlayerInfoListener {
    override fun onInfo(player: VideoPlayer, what: Int, extra: Int) {
        // Any value of what other than 701 leaves event null, so nothing is sent and extra is
        // never read.
        val event = if (what != 701) null else JSONObject().put("eventName", "onVideoWaiting")
        if (event != null) {
            event.put("videoPlayerId", (player as PlayerInstance).playerId)
            pageCore.subscribeHandler("custom_event_onVideoEvent", event.toString())
        }
    }
}
