/*
 * Reports player errors to the page as an onVideoError event whose errMsg embeds the raw codes;
 * for example, what=1 and extra=-1004 give "error(what=1, extra=-1004)".
 */
package app.video.events

import app.chat.PageLayout
import app.video.player2.PlayerInstance
import app.video.player2.VideoPlayer
import org.json.JSONObject

class PlayerErrorReporter(private val pageCore: PageLayout) : VideoPlayer.PlayerErrorListener {
    override fun onError(player: VideoPlayer, what: Int, extra: Int) {
        val data = JSONObject().put("eventName", "onVideoError")
            .put("videoPlayerId", (player as PlayerInstance).playerId)
            .put("errMsg", "error(what=$what, extra=$extra)").toString()
        pageCore.subscribeHandler("custom_event_onVideoEvent", data)
    }
}
