/*
 * Passes touch events to an optional GestureHandler while it is set and enabled, and otherwise
 * behaves as a plain View.
 */
package com.syvonix.lib.applet.media.video.gesture

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import app.media.video.GestureHandler
import app.util.isNotTrue

internal class GestureView2 : View {

    var videoGestureHandler: GestureHandler? = null

    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (videoGestureHandler == null || videoGestureHandler?.enabled.isNotTrue()) {
            return super.onTouchEvent(event)
        }
        when (event.action) {
            // Down is always consumed so that the later move and up events of the same gesture
            // come to this view.
            MotionEvent.ACTION_DOWN -> {
                videoGestureHandler?.handleEvent(event)
                return true
            }
            // A move is consumed only when the handler reports it handled; otherwise it falls
            // through to default handling, as up and cancel do after the handler sees them.
            MotionEvent.ACTION_MOVE -> if (videoGestureHandler?.handleEvent(event) == true) {
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> videoGestureHandler?.handleEvent(event)
        }
        return super.onTouchEvent(event)
    }

}
