/*
 * Logs a failed framework lookup under the FinStoreImpl tag and does nothing else.
 */
package app.store.update

import com.syvonix.lib.applet.client.FinAppTrace

object FrameworkFailureLogger : (String) -> Unit {
    override fun invoke(failureInfo: String) {
        FinAppTrace.d("FinStoreImpl", "getFramework failed : $failureInfo")
    }
}
