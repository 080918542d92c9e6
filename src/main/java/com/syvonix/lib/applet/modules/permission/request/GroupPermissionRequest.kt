/*
 * Asks the system for a set of runtime permissions and reports the outcome through optional
 * callbacks set by chained builder methods. When started, it treats the request as granted if the
 * device is below M, the list is empty, or every permission is already held. If the applet config
 * disables requests it stops there. Otherwise it offers the permissions that need a rationale to
 * onShowRationale, or requests them directly. The system answer arrives in onPermissionResult,
 * which fires onGranted or onDenied and then onComplete, nulling each callback after it runs.
 */
package com.syvonix.lib.applet.modules.permission.request

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build

/**
 * Request a group of permissions.
 */
class GroupPermissionRequest(permissions: Array<out String>) : PermissionRequest(permissions) {

    companion object {
        /**
         * Passed as the request code on every system permission request this class makes.
         */
        const val REQUEST_CODE_FOR_GROUP = 42

        /**
         * Proceeds at once, so without a custom onShowRationale the request is issued with no
         * explanation shown.
         */
        val DEFAULT_ON_SHOW_RATIONALE: (List<String>, RationaleHandler) -> Unit = { _, handler ->
            handler.proceed()
        }
    }

    private var onComplete: (() -> Unit)? = null
    private var onDenied: ((Array<String>) -> Unit)? = null
    private var onGranted: (() -> Unit)? = null
    private var onShowRationale: (List<String>, RationaleHandler) -> Unit = DEFAULT_ON_SHOW_RATIONALE

    /**
     * The rationale callback goes back to the default rather than null because it is invoked
     * without a null check.
     */
    override fun clear() {
        super.clear()
        onGranted = null
        onDenied = null
        onShowRationale = DEFAULT_ON_SHOW_RATIONALE
        onComplete = null
    }

    fun onComplete(onComplete: () -> Unit): GroupPermissionRequest {
        this.onComplete = onComplete
        return this
    }

    fun onDenied(onDenied: (Array<String>) -> Unit): GroupPermissionRequest {
        this.onDenied = onDenied
        return this
    }

    fun onGranted(onGranted: () -> Unit): GroupPermissionRequest {
        this.onGranted = onGranted
        return this
    }

    override fun onPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An empty grantResults counts as denied, so onGranted runs only when the system
        // returns results and all of them are granted.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            onGranted?.invoke()
            onGranted = null
        } else {
            // Example: permissions [CAMERA, RECORD_AUDIO] with results [GRANTED, DENIED] give
            // onDenied the array [RECORD_AUDIO].
            val deniedPermission = mutableListOf<String>()
            if (grantResults.isEmpty()) {
                // Uses the request's own permissions, since the callback's array may be empty too.
                deniedPermission.addAll(this.permissions)
            }
            grantResults.forEachIndexed { index, value ->
                if (value != PackageManager.PERMISSION_GRANTED) {
                    deniedPermission.add(permissions[index])
                }
            }
            onDenied?.invoke(deniedPermission.toTypedArray())
            onDenied = null
        }
        // Runs after either branch.
        onComplete?.invoke()
        onComplete = null
    }

    override fun onRequestPermissions(permissions: Array<out String>) {
        // Below M, permissions are granted at install, so the request succeeds without asking.
        if (permissions.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onGranted?.invoke()
            onGranted = null
            onComplete?.invoke()
            onComplete = null
            clear()
            return
        }

        if (isAllGranted()) {
            onGranted?.invoke()
            onGranted = null
            onComplete?.invoke()
            onComplete = null
            clear()
            return
        }

        // isAllowByApplet has already invoked onDisallowByApplet when this returns, and onComplete
        // is not fired on this path.
        if (!isAllowByApplet()) {
            return
        }

        // shouldShowRequestPermissionRationale
        val rationale = permissions.filter { fragment().shouldShowRequestPermissionRationale(it) }
        // Holds only the permissions for which the fragment reports that a rationale should be
        // shown.
        if (rationale.isNotEmpty()) {
            onShowRationale.invoke(rationale, object : RationaleHandler {

                override fun cancel() {
                    clear()
                }

                // The early return for SDK below M means this is reached only on M and later.
                @SuppressLint("NewApi")
                override fun proceed() {
                    fragment().requestPermissions(permissions, REQUEST_CODE_FOR_GROUP)
                }
            })
            // Reset right after invoking, so the custom callback is used for one rationale only;
            // proceed or cancel may still be called later.
            onShowRationale = DEFAULT_ON_SHOW_RATIONALE
        } else {
            fragment().requestPermissions(permissions, REQUEST_CODE_FOR_GROUP)
        }
    }

    fun onShowRationale(onShowRationale: (List<String>, RationaleHandler) -> Unit): GroupPermissionRequest {
        this.onShowRationale = onShowRationale
        return this
    }

    /**
     * Overridden so the builder chain keeps the GroupPermissionRequest type.
     */
    override fun onDisallowByApplet(onDisallowByApplet: () -> Unit): GroupPermissionRequest {
        super.onDisallowByApplet(onDisallowByApplet)
        return this
    }
}
