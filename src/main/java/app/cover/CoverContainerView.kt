/*
 * A frame layout that becomes VISIBLE when a CoverView3 child is added and GONE once no children
 * remain.
 */
package app.cover

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class CoverContainerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View) {
                if (child is CoverView3<*>) {
                    visibility = VISIBLE
                }
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {
                // Adding a child that is not a CoverView3 never shows the container, but removing
                // any child hides it when the count reaches zero.
                if (childCount < 1) {
                    visibility = GONE
                }
            }
        })
    }
}
