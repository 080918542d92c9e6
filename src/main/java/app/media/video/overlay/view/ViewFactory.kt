package app.media.video.overlay.view

import android.view.View

/**
 * Makes the view of one danmaku item.
 */
interface ViewFactory {
    /**
     * Takes no arguments, so whatever the view needs must come from the factory itself.
     */
    fun createView(): View
}
