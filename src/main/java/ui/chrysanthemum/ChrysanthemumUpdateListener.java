/*
 * Animator listener that copies the animator's integer value into the view and redraws it.
 */
package ui.chrysanthemum;

import android.animation.ValueAnimator;
import android.util.Log;

public class ChrysanthemumUpdateListener implements ValueAnimator.AnimatorUpdateListener {

    public final ChrysanthemumView view;

    public ChrysanthemumUpdateListener(ChrysanthemumView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        // Redraws only when the integer changes, skipping frames that yield the same value; the
        // animator must produce Integer values.
        if(view.animatedValue != (int) animation.getAnimatedValue()) {
            view.animatedValue = (int) animation.getAnimatedValue();
            Log.d("ChrysanthemumView", "onAnimationUpdate: " + view.animatedValue);
            view.invalidate();
        }
    }
}
