/*
 * Logs the result of fetching a local assets package and then runs the counting action. It does
 * this on success and on error alike, so each finished request counts once.
 */
package app.pkg.unzip

import app.pkg.unzip.PackageManager2.Companion.TAG
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package

internal class LocalAssetsCallback(
    packageManager: PackageManager2,
    private val onDone: PackageCountAction,
) : FinCallback<Package> {
    override fun onProgress(code: Int, message: String?) = Unit

    override fun onSuccess(data: Package?) {
        FinAppTrace.d(
            TAG,
            "getLocalAssetsPackage onSuccess $data"
        )
        onDone()
    }

    override fun onError(code: Int, message: String?) {
        FinAppTrace.d(
            TAG,
            "getLocalAssetsPackage onError $code, $message"
        )
        // Failure advances the count too, so the total can still be reached when some packages
        // fail.
        onDone()
    }
}
