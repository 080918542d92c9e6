/*
 * Logs the remote framework version found during a periodic update check.
 */
package app.store.update

import com.syvonix.lib.applet.client.FinAppTrace

object LogFrameworkAction : (String) -> Unit{
    override fun invoke(remoteVersion: String) {
        FinAppTrace.d("FinStoreImpl", "intervalCheckForUpdates getFramework : $remoteVersion")
    }
}
