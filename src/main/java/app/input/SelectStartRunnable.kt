/*
 * Moves the cursor of the given EditText to its start when run.
 */
package app.input

import android.widget.EditText

internal class SelectStartRunnable(private val target: EditText) : Runnable {
    override fun run() {
        target.setSelection(0)
    }
}
