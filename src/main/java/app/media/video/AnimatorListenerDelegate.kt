/*
 * Each of the four callbacks goes unchanged to the wrapped listener, and a null listener makes
 * them no-ops. A subclass that overrides one should call super to keep it forwarded.
 */
package app.media.video

import android.animation.Animator

/**
 * Hands every animator callback on to listener; subclasses add to single callbacks.
 */
open class AnimatorListenerDelegate(private val listener: Animator.AnimatorListener?) : Animator.AnimatorListener {

    override fun onAnimationStart(animator: Animator?) {
        listener?.onAnimationStart(animator)
    }

    override fun onAnimationEnd(animator: Animator?) {
        listener?.onAnimationEnd(animator)
    }

    override fun onAnimationCancel(animator: Animator?) {
        listener?.onAnimationCancel(animator)
    }

    override fun onAnimationRepeat(animator: Animator?) {
        listener?.onAnimationRepeat(animator)
    }
}
