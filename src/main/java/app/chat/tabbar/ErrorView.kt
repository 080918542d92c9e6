/*
 * FrameLayout that inflates an error layout with a settable title and passes btnNext taps to the
 * optional Callback's onRefresh through ErrorViewClickListener.
 */
package app.chat.tabbar

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

class ErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Read at tap time, so it can change at any point; when null, taps do nothing.
     */
    var callback: Callback? = null

    init {
        inflate(context, R.layout.fin_applet_error_view, this)
        findViewById<Button>(R.id.btnNext).setOnClickListener(ErrorViewClickListener(this@ErrorView))
    }

    fun setTitle(title: String?) {
        findViewById<TextView>(R.id.tvTitle).text = title
    }

    interface Callback {
        fun onRefresh()
    }
}
