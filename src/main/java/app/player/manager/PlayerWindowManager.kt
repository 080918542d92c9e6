/*
 * Moves a page's player between its inline view and a shared fullscreen view laid over the
 * activity's content, and sets the requested orientation while fullscreen. The manager holds one
 * fullscreen page and player pair and the orientation to restore, and it finds players through
 * PlayerServiceManager. enterFullscreen must come first, because exitFullscreen does nothing while
 * no player id is stored. The overlay container is created on first use and found again by its
 * tag, so each activity content view holds one container.
 */
package app.player.manager

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import android.view.ViewGroup
import app.media.video.DanmuPlayerView
import app.media.video.PlayerContainerView

/**
 * Shows a page's video over the whole activity (fullscreen) and puts it back.
 */
class PlayerWindowManager private constructor() {

    /**
     * -1 and null mean nothing is fullscreen; the null player id is what the code tests.
     */
    private var fullscreenPageId = -1
    private var fullscreenPlayerId: String? = null
    private var orientationBefore = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

    private fun containerOf(activity: Activity): PlayerContainerView {
        // Finding the container by tag lets repeated calls reuse it; a new one fills the content
        // view in both directions (-1 is MATCH_PARENT).
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        return content.findViewWithTag(CONTAINER_TAG) ?: PlayerContainerView(activity).also {
            it.tag = CONTAINER_TAG
            content.addView(it, ViewGroup.LayoutParams(-1, -1))
        }
    }

    /**
     * orientation is 0 for portrait, 90 or -90 for landscape turned that way.
     */
    fun enterFullscreen(activity: Activity, pageId: Int, playerId: String, orientation: Int) {
        // With no known player nothing changes, not even the orientation.
        val player = PlayerServiceManager.instance.findPlayer(pageId, playerId) ?: return
        val container = containerOf(activity)
        // Only the first entry records the orientation, so switching from one fullscreen player to
        // another still restores the orientation from before fullscreen began.
        if (fullscreenPlayerId == null) {
            orientationBefore = activity.requestedOrientation
        }
        fullscreenPageId = pageId
        fullscreenPlayerId = playerId
        container.fullscreenView.visibility = View.VISIBLE
        player.bindVideoPlayer(container.fullscreenView)
        // For example -90 gives reverse landscape, and any value other than 90 or -90 gives
        // portrait.
        activity.requestedOrientation = when (orientation) {
            90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    /**
     * The player goes back to its view in the page (the one tagged with its player id).
     */
    fun exitFullscreen(activity: Activity) {
        val playerId = fullscreenPlayerId ?: return
        val player = PlayerServiceManager.instance.findPlayer(fullscreenPageId, playerId)
        fullscreenPlayerId = null
        val container = containerOf(activity)
        container.fullscreenView.visibility = View.GONE
        // The inline view is searched across the whole window by a tag equal to the player id; if
        // it is missing the player is not rebound, but the overlay is still hidden.
        val inline = activity.window.decorView.findViewWithTag<DanmuPlayerView>(playerId)
        if (player != null && inline != null) {
            player.bindVideoPlayer(inline)
        }
        activity.requestedOrientation = orientationBefore
    }

    companion object {
        private const val CONTAINER_TAG = "PlayerContainerView"

        val instance by lazy { PlayerWindowManager() }
    }
}
