/*
 * Base for permission requests driven by a PermissionsFragment. The fragment is attached first,
 * then go() starts the request once, on the main thread. Subclasses do the asking in
 * onRequestPermissions and receive the answer in onPermissionResult. If the fragment has no
 * activity yet, the start is stored and run from onFragmentCreated. isAllowByApplet reads the
 * disable-permissions flag from FinAppState's config inside the applet process and from
 * FinAppClient's otherwise, and onFragmentDestroy drops the fragment and clears callbacks.
 */
package com.syvonix.lib.applet.modules.permission.request

import android.app.Fragment
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import app.aidl.router.FinAppProcess
import app.applet.load.FinAppState
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.modules.permission.PermissionsFragment

abstract class PermissionRequest(val permissions: Array<out String>) {

    interface RationaleHandler {
        fun proceed()
        fun cancel()
    }

    companion object {

    }

    /**
     * Null until attachTo and after onFragmentDestroy, and fragment() throws while it is null.
     */
    private var fragment: PermissionsFragment? = null
    /**
     * Set at the end of go(), so a second go() throws.
     */
    private var isUsed: Boolean = false
    private var onCreateTask: Runnable? = null

    private var onDisallowByApplet: (() -> Unit)? = null

    internal open fun clear() {
        onDisallowByApplet = null
    }

    internal fun attachTo(fragment: PermissionsFragment) {
        this.fragment = fragment
    }

    internal fun fragment(): Fragment {
        return fragment!!
    }

    fun go() {
        if (isUsed) throw IllegalStateException("Do not reuse PermissionRequest instance.")
        if (Looper.getMainLooper() != Looper.myLooper())
            throw IllegalStateException("Should call this on main thread.")

        // A null activity means the fragment is not attached yet, so the start waits for
        // onFragmentCreated.
        if (fragment().activity == null) {
            onCreateTask = Runnable {
                onRequestPermissions(permissions)
            }
        } else {
            onRequestPermissions(permissions)
        }
        this.isUsed = true
    }

    internal fun isAllGranted(): Boolean {
        // Below M this is always true. On M and later it is true only if every permission is
        // granted, and true for an empty array.
        return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && permissions.any {
            androidx.core.content.ContextCompat.checkSelfPermission(fragment().context, it) != PackageManager.PERMISSION_GRANTED
        })
    }

    internal fun isAllowByApplet(): Boolean {
        if (FinAppProcess.CREATOR.isCurrentProcessFinApp(fragment!!.activity)) {
            val finAppConfig = FinAppState.finAppConfig
            if (finAppConfig != null && finAppConfig.isDisableRequestPermissions) {
                // The callback runs before returning false, so callers only need to return.
                onDisallowByApplet?.invoke()
                return false
            }
        } else {
            val finAppConfig = FinAppClient.finAppConfig
            if (finAppConfig != null && finAppConfig.isDisableRequestPermissions) {
                onDisallowByApplet?.invoke()
                return false
            }
        }
        return true
    }

    open fun onDisallowByApplet(onDisallowByApplet: () -> Unit): PermissionRequest {
        this.onDisallowByApplet = onDisallowByApplet
        return this
    }

    internal abstract fun onRequestPermissions(permissions: Array<out String>)

    internal abstract fun onPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    )

    internal fun onFragmentCreated() {
        // Runs the deferred start at most once, then drops it.
        onCreateTask?.run()
        onCreateTask = null
    }

    internal fun onFragmentDestroy() {
        this.fragment = null
        clear()
    }
}
