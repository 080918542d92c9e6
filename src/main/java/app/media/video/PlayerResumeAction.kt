/*
 * Applied to a player view to forward a page-shown event to it.
 */
package app.media.video

object PlayerResumeAction : (DanmuPlayerView) -> Unit {

    override fun invoke(videoPlayer: DanmuPlayerView) {
        videoPlayer.onPageShown()
    }
}
