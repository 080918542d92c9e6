package app.media.video

import android.view.MotionEvent
import app.page.view.htmlweb.FinPageWebView

/**
 * Takes the touches of a video's gesture layer, or of the page web view it is added to, while
 * enabled; handleEvent is true when it used the event.
 */
interface GestureHandler : FinPageWebView.TouchListener {
    val enabled: Boolean

    /**
     * Return false for events left alone, so other handlers still get them.
     */
    fun handleEvent(event: MotionEvent): Boolean
}
