/*
 * Shared error handler that prints a throwable's stack trace and does nothing else.
 */
package app.video.player2

object StackTraceLogger : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        error.printStackTrace()
    }
}
