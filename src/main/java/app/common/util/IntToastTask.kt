package app.common.util

import android.content.Context
import android.widget.Toast

/**
 * Shows the string resource [resId] as a short toast in the given context.
 */
class IntToastTask(private val resId: Int) : (Context) -> Unit {
    /**
     * An unknown resource id throws Resources.NotFoundException.
     */
    override fun invoke(context: Context) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
    }
}
