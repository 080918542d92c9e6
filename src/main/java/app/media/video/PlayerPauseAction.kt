/*
 * Applied to a player view to forward a page-hidden event to it.
 */
package app.media.video

object PlayerPauseAction : (DanmuPlayerView) -> Unit {

    override fun invoke(videoPlayer: DanmuPlayerView) {
        videoPlayer.onPageHidden()
    }
}
