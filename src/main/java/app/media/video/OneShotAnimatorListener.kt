/*
 * Base listener that detaches itself from the animator on cancel and on either end callback. A
 * subclass attached for one run is therefore not called again when the same animator runs later.
 */
package app.media.video

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

open class OneShotAnimatorListener : AnimatorListenerAdapter() {

    override fun onAnimationCancel(animator: Animator?) {
        super.onAnimationCancel(animator)
        animator?.removeListener(this)
    }

    override fun onAnimationEnd(animator: Animator?) {
        super.onAnimationEnd(animator)
        animator?.removeListener(this)
    }

    override fun onAnimationEnd(animator: Animator?, isReverse: Boolean) {
        super.onAnimationEnd(animator, isReverse)
        animator?.removeListener(this)
    }

}
