/*
 * Applies merged player options to the video container's controller, then signals completion.
 */
package app.video.player2

import com.syvonix.lib.applet.model.PlayerOptions

class OptionsApplyCallback(
    private val player: PlayerInstance,
    private val onComplete: () -> Unit
) : (Int, PlayerOptions) -> Unit {
    override fun invoke(version: Int, optionsAfterMerge: PlayerOptions) {
        // If the container or its controller is null, the options are skipped but onComplete still
        // runs.
        player.videoContainer?.getController()?.applyOptions(optionsAfterMerge)
        onComplete()
    }
}
