/*
 * Starts runtime permission requests from an Activity by handing a request object to a headless
 * fragment, and checks whether permissions are already held. checkPermissions is the high-level
 * entry point. It runs on the UI thread and returns early when there is nothing to ask, everything
 * is already granted, or requests are disabled by configuration. Otherwise it builds a group
 * request and connects the caller's optional callbacks to that request's rationale, granted and
 * denied events.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import app.aidl.router.FinAppProcess
import app.applet.load.FinAppState
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.permission.request.EachPermissionRequest
import com.syvonix.lib.applet.modules.permission.request.GroupPermissionRequest

/**
 *  Activity 申请单个/多个权限
 *  通过 [PermissionsFragment] 完成权限申请，无论当前 Activity 是否有权限，这个方法默认都可以执行
 *
 */
fun Activity.askForPermissions(vararg permissions: String): GroupPermissionRequest {
    val request = GroupPermissionRequest(permissions)
    // obtain reuses the fragment already under its tag in this activity, so the request is bound
    // to it before being returned; callers register callbacks on the returned object and then
    // start it.
    PermissionsFragment.obtain(this, request)
    return request
}

/**
 *  Activity 申请单个/多个（按顺序逐个申请）权限
 *  通过 [PermissionsFragment] 完成权限申请，无论当前 Activity 是否有权限，这个方法默认都可以执行
 *
 */
fun Activity.askForPermissionsForEach(vararg permissions: String): EachPermissionRequest {
    val request = EachPermissionRequest(permissions)
    PermissionsFragment.obtain(this, request)
    return request
}


/**
 *  判断单个/多个权限是否已经全部授权
 *
 */
fun isPermissionGranted(context: Context, vararg permission: String): Boolean {
    // Stops at the first permission that is not granted, so an empty argument list yields true.
    permission.forEach {
        if (ContextCompat.checkSelfPermission(context, it) !=
            PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}


/**
 *  Activity 申请单个/多个 权限，并对已授权，应该显示原因，拒绝 操作
 *  第一步，判断这些权限是否已经全部授权
 *  第二步，发起对这些权限的请求
 *  第三步，确认每个权限是否已经授权
 *  第四步， 如果授权失败，判断是否应该提示拒绝的原因，能就弹窗告知，最后在记进行权限申请回调
 */
@JvmOverloads
fun Activity.checkPermissions(
    vararg permissions: String,
    granted: (() -> Unit)? = null,
    showRationale: ((Activity, Array<String>, () -> Unit) -> Unit)? = null,
    denied: ((Array<String>) -> Unit)? = null,
    disableRequestPermissions: (() -> Unit)? = null,
) {
    // runOnUiThread runs the block at once when already on the main thread and posts it otherwise,
    // so every callback below is invoked on the main thread.
    runOnUiThread {
        // An empty request counts as success rather than being passed on to the fragment.
        if (permissions.isEmpty()) {
            granted?.invoke()
            return@runOnUiThread
        }
        if (isPermissionGranted(this, *permissions)) {
            granted?.invoke()
            return@runOnUiThread
        }

        // The disable flag is read from the mini program config in an applet process, otherwise
        // from the client config; a null config never disables requests.
        val isToMiniProgram = FinAppProcess.CREATOR.isCurrentProcessFinApp(this)
        // && binds tighter than ||, so each process kind is paired only with its own config.
        if (isToMiniProgram && FinAppState.finAppConfig?.isDisableRequestPermissions == true ||
            !isToMiniProgram && FinAppClient.finAppConfig?.isDisableRequestPermissions == true) {
            disableRequestPermissions?.invoke()
            return@runOnUiThread
        }

        val request = askForPermissions(*permissions)
        // Without a showRationale callback the request continues straight to the system dialog;
        // with one, the request continues only if that callback calls the supplied function.
        request.onShowRationale { list, handler ->
            FinAppTrace.d("PermissionKt", "checkPermissions-onShowRationale ${list.joinToString()}")
            if (showRationale != null) {
                showRationale(this@checkPermissions, list.toTypedArray()) {
                    handler.proceed()
                }
            } else {
                handler.proceed()
            }
        }.onGranted {
            FinAppTrace.d("PermissionKt", "checkPermissions-onGranted")
            granted?.invoke()
        }.onDenied {
            FinAppTrace.d("PermissionKt", "checkPermissions-onDenied ${it.joinToString()}")
            // The denied callback receives the list of denied permissions reported by the request,
            // converted unchanged into an array.
            denied?.invoke(it)
        }.onComplete {
            // Completion is only logged; callers learn the outcome through granted or denied.
            FinAppTrace.d("PermissionKt", "checkPermissions-onComplete")
        }.go()
    }
}
