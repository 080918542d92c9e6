/*
 * Hides the on-screen keyboard for whichever view in this activity currently has focus, and does
 * nothing when no view is focused.
 */
package com.syvonix.mop.plugins.input

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

fun Activity.hideSoftInput() {
    val view = this.currentFocus
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    // The window token comes from the focused view, so without focus there is no window to ask the
    // input method manager about.
    if (view != null) {
        imm.hideSoftInputFromWindow(
                view.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
        )
    }
}
