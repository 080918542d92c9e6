/*
 * Holds a framework download callback while itself acting as a FrameworkManager listener.
 */
package app.callback

internal class CallbackHolder(
    val wrapped: FrameworkManager.FrameworkDownloadCallback
) : FrameworkManager.Listener
