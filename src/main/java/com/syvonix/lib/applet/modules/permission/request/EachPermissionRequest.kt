/*
 * Asks for permissions one at a time in array order, so the user can deny some and grant others.
 * Each system result fires a per-permission callback, and the next permission is then requested.
 * When the queue is empty, either the all-granted callback or the denied callback runs with every
 * collected denial, followed by completion and a reset. The setters return this for chaining. The
 * final callbacks are nulled once they fire, so each runs at most once per run.
 */
package com.syvonix.lib.applet.modules.permission.request

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Build

/**
 * 申请数组中的每个权限，允许单个拒绝
 *
 */
class EachPermissionRequest(permissions: Array<out String>) : PermissionRequest(permissions) {

    private var onEachGranted: ((String) -> Unit)? = null

    private var onEachDenied: ((String) -> Unit)? = null

    private var onAllGranted: (() -> Unit)? = null

    private var onDenied: ((Array<String>) -> Unit)? = null

    private var onComplete: (() -> Unit)? = null

    /**
     * 当前请求列表
     *
     */
    private val permissionList = ArrayList<String>()

    /**
     * 最近一次请求的权限
     *
     */
    private var currentPermission = ""

    /**
     * 已拒绝的权限列表
     *
     */
    private val deniedList = ArrayList<String>()

    /**
     * The default skips any custom prompt and goes straight to the system request.
     */
    private var onShowRationale: (String, RationaleHandler) -> Unit =
        DEFAULT_ON_SHOW_RATIONALE


    /**
     * requestPermissions needs API 23; onRequestPermissions returns early below M, so this method
     * is reached only on M or later.
     */
    @SuppressLint("NewApi")
    private fun requestNext(): Boolean {
        // A false result tells onPermissionResult that the queue is drained and the run must
        // finish.
        if (permissionList.isEmpty()) {
            return false
        }
        // Taking from the front keeps array order: for [A, B, C], A is asked first, and B only
        // after A's result arrives.
        val p = permissionList.removeAt(0)
        currentPermission = p
        if (fragment().shouldShowRequestPermissionRationale(p)) {
            onShowRationale.invoke(p, object : RationaleHandler {
                // Cancelling resets everything, so the remaining permissions are never asked and
                // no final callback fires, not even onComplete.
                override fun cancel() {
                    clear()
                }

                override fun proceed() {
                    fragment().requestPermissions(arrayOf(p), REQUEST_CODE_FOR_EACH)
                }
            })
        } else {
            fragment().requestPermissions(arrayOf(p), REQUEST_CODE_FOR_EACH)
        }
        return true
    }

    override fun onRequestPermissions(permissions: Array<out String>) {

        // Below M, permissions are granted at install time, so the whole request is treated as
        // granted without asking.
        if (permissions.isEmpty() || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            onAllGranted?.invoke()
            onAllGranted = null
            onComplete?.invoke()
            onComplete = null
            clear()
            return
        }

        //判断是否已经全部授予了权限
        if (isAllGranted()) {
            //都已授予则直接回调成功
            onAllGranted?.invoke()
            onAllGranted = null
            onComplete?.invoke()
            onComplete = null
            clear()
            return
        }

        // When this check fails, the method returns without invoking any callback and without
        // clearing state.
        if (!isAllowByApplet()) {
            return
        }

        // Every permission passed in is queued again, including any that may already be held, and
        // each one is asked in turn.
        permissionList.clear()
        permissionList.addAll(permissions)
        requestNext()
    }

    override fun onPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        // Only index 0 is read because requestNext always asks for exactly one permission; an
        // empty result array, as when a request is interrupted, counts as a denial of the
        // permission last asked.
        val p = permissions.getOrElse(0) { currentPermission }
        // getOrNull turns a missing result into a denial rather than an index error.
        if (grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
            onEachGranted?.invoke(p)
        } else {
            deniedList.add(p)
            onEachDenied?.invoke(p)
        }

        // Example: A is granted, then B is denied; after B's result requestNext returns false,
        // deniedList is [B], so onDenied([B]) runs and then onComplete.
        if (!requestNext()) {
            if (deniedList.isEmpty()) {
                onAllGranted?.invoke()
                onAllGranted = null
            } else {
                onDenied?.invoke(deniedList.toTypedArray())
                onDenied = null
            }
            onComplete?.invoke()
            onComplete = null
            clear()
        }
    }

    /**
     * Restoring the default rationale and dropping all callbacks ensures a reused instance carries
     * nothing from the previous run.
     */
    override fun clear() {
        super.clear()
        permissionList.clear()
        deniedList.clear()

        onShowRationale = DEFAULT_ON_SHOW_RATIONALE

        onAllGranted = null
        onEachGranted = null
        onEachDenied = null
        onDenied = null
        onComplete = null
    }

    fun onShowRationale(onShowRationale: (String, RationaleHandler) -> Unit): EachPermissionRequest {
        this.onShowRationale = onShowRationale
        return this
    }

    fun onAllGranted(onAllGranted: () -> Unit): EachPermissionRequest {
        this.onAllGranted = onAllGranted
        return this
    }

    fun onEachGranted(onEachGranted: ((String) -> Unit)): EachPermissionRequest {
        this.onEachGranted = onEachGranted
        return this
    }

    fun onEachDenied(onEachDenied: ((String) -> Unit)): EachPermissionRequest {
        this.onEachDenied = onEachDenied
        return this
    }

    fun onDenied(onDenied: ((Array<String>) -> Unit)): EachPermissionRequest {
        this.onDenied = onDenied
        return this
    }

    fun onComplete(onComplete: (() -> Unit)): EachPermissionRequest {
        this.onComplete = onComplete
        return this
    }

    override fun onDisallowByApplet(onDisallowByApplet: () -> Unit): PermissionRequest {
        // The override only delegates, and its return type is PermissionRequest, so chaining after
        // it loses the EachPermissionRequest setters.
        return super.onDisallowByApplet(onDisallowByApplet)
    }

    companion object {

        /**
         * onPermissionResult does not compare requestCode against this value.
         */
        private const val REQUEST_CODE_FOR_EACH = 42

        internal val DEFAULT_ON_SHOW_RATIONALE: (String, RationaleHandler) -> Unit =
            { _, handler ->
                handler.proceed()
            }
    }
}
