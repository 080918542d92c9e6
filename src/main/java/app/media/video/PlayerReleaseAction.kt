package app.media.video

object PlayerReleaseAction : (DanmuPlayerView) -> Unit {

    override fun invoke(videoPlayer: DanmuPlayerView) {
        // Leaving the page pauses the player through its page-hidden hook.
        videoPlayer.onPageHidden()
    }
}
