/*
 * Finishes getPackages for a package that depends on the app package. Success reports the page's
 * package followed by the app package, progress passes through, and errors become -6 with the
 * original message.
 */
package app.pkg.unzip

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.Package

internal class PackagesLoadedCallback(
    private val holder: PackagesLoadedHolder
) : FinCallback<Package> {
    fun notifyPackagesLoaded() {
        holder.callback.onSuccess(listOf(holder.pack, holder.appPackage))
    }

    override fun onProgress(code: Int, message: String?) {
        holder.callback.onProgress(code, message)
    }

    override fun onSuccess(data: Package?) {
        notifyPackagesLoaded()
    }

    override fun onError(code: Int, message: String?) {
        holder.callback.onError(-6, message)
    }
}

/**
 * 页面所在模块与app模块
 */
internal class PackagesLoadedHolder(
    val callback: FinCallback<List<Package>>,
    val pack: Package,
    val appPackage: Package
)
