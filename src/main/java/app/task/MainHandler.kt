/*
 * A single Handler on the main looper, created on first use, so background code can post work to
 * the UI thread.
 */
package app.task

import android.os.Handler
import android.os.Looper

val mainHandler: Handler by lazy {
    Handler(Looper.getMainLooper())
}
