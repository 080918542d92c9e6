package app.view.ext

import android.view.View
import com.syvonix.lib.applet.R

/**
 * Posts runnable after delayMillis, replacing the one posted before through this call, which is
 * kept in the view's tag.
 */
fun View.postDelayWithRemember(delayMillis: Long, runnable: Runnable) {
    (getTag(R.id.fin_applet_animation_delay_runnable) as? Runnable)?.let { removeCallbacks(it) }
    setTag(R.id.fin_applet_animation_delay_runnable, runnable)
    postDelayed(runnable, delayMillis)
}
