/*
 * A function object called with the denied permissions, which reports them as unauthorized for the
 * stored event name; nothing is reported when the callback is null.
 */
package app.media

import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback

internal class StartRecordPermissionDenied(
    private val callback: ICallback?,
    private val eventName: String
) : ((Array<String>) -> Unit) {

    fun notifyUnauthorized(permissions: Array<String>) {
        if (callback != null) {
            unauthorized(callback, eventName, permissions)
        }
    }

    override fun invoke(permissions: Array<String>) {
        notifyUnauthorized(permissions)
    }

}
