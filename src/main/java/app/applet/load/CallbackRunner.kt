/*
 * Runnable that, when run, passes the stored path to the host's onEnterForeground.
 */
package app.applet.load

internal class CallbackRunner constructor(
    private val host: AppLoadManager,
    private val path: String,
) : Runnable {
    override fun run() {
        host.onEnterForeground(path)
    }
}
