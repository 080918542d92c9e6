/*
 * Deferred action that asks the controller to fade out and hide one view.
 */
package app.media.video

import android.view.View

class DelayedHideAction(private val videoController: VideoController, private val delayHide: View) : () -> Unit {

    override fun invoke() {
        videoController.fadeOutViewFor(delayHide)
    }
}
