package app.common.util

import android.content.Context
import android.widget.Toast

/**
 * Shows [message] as a short toast in the given context.
 */
class CharSequenceToastTask(private val message: CharSequence) : (Context) -> Unit {
    /**
     * This must run on a thread with a Looper, normally the main thread.
     */
    override fun invoke(context: Context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}
