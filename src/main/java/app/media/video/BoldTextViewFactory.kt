/*
 * Makes a new TextView on each createView call, in the owner's context, showing text bold in
 * textColor at 20.
 */
package app.media.video

import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.annotation.ColorInt
import app.media.video.overlay.view.ViewFactory

class BoldTextViewFactory(
    private val owner: DanmuPlayerView,
    @ColorInt private val textColor: Int,
    private val text: String
) : ViewFactory {

    override fun createView(): View {
        return TextView(owner.context).apply {
            setTextColor(textColor)
            // The size is in dip rather than sp, so the system font scale does not enlarge it.
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            setTypeface(Typeface.DEFAULT_BOLD)
            setText(this@BoldTextViewFactory.text)
        }
    }

}
