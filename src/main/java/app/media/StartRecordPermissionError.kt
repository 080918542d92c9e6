/*
 * A no-argument function that reports the stored API name as having authorization disabled, and
 * does nothing when the callback is null.
 */
package app.media

import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.interfaces.ICallback

internal class StartRecordPermissionError(
    private val callback: ICallback?,
    private val eventName: String
) : (() -> Unit) {
    override fun invoke() {
        if (callback != null) {
            disableAuthorized(callback = callback, apiName = eventName)
        }
    }
}
