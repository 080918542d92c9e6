/*
 * Measures a frame layout so that it is exactly as big as its largest child, counting that child's
 * margins and the container's own padding. Each child is measured against the incoming specs
 * before the maximum is taken. The final width and height are not clipped to what the parent
 * allowed.
 */
package app.frame

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace

open class FrameContainer(context: Context)
    : FrameLayout(context) {
    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        FinAppTrace.d("FrameContainer", "child count=${childCount}")
        var maxWidth = 0
        var maxHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            // The cast fails for any child whose layout params are not FrameLayout.LayoutParams,
            // so only children added with those params can be measured.
            val lp = child.layoutParams as LayoutParams
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            // Example: a child 100 wide with margins 8 and 8 and padding 4 and 4 gives 124. With
            // no children both sizes stay 0.
            maxWidth = Math.max(maxWidth, child.measuredWidth + lp.leftMargin + lp.rightMargin + paddingLeft + paddingRight)
            maxHeight = Math.max(maxHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin + paddingTop + paddingBottom)
        }
        val widthSpec = MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY)
        val heightSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY)
        setMeasuredDimension(widthSpec, heightSpec)
    }
}
