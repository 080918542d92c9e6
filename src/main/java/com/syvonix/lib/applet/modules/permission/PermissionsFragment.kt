/*
 * Hosts permission requests in a single headless fragment per activity, found by a fixed tag.
 * obtain either reuses that fragment or adds a new one, and binds the request to it. Fragment
 * creation, destruction and permission results are then forwarded to the bound request.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.app.Fragment
import android.os.Bundle
import com.syvonix.lib.applet.modules.permission.request.PermissionRequest

internal class PermissionsFragment : Fragment() {

    companion object {

        const val TAG = "com.syvonix.lib.applet.modules.permission.PermissionsFragment"

        fun obtain(activity: Activity, request: PermissionRequest): PermissionsFragment {
            val fragmentManager = activity.fragmentManager
            val fragment: PermissionsFragment? =
                fragmentManager.findFragmentByTag(TAG) as PermissionsFragment?
            if (fragment != null) {
                fragment.setPermissionRequest(request)
                return fragment
            }
            val permissionFragment = PermissionsFragment()
            fragmentManager
                .beginTransaction()
                .add(permissionFragment, TAG)
                .commitAllowingStateLoss()
            permissionFragment.setPermissionRequest(request)
            return permissionFragment
        }
    }

    private var request: PermissionRequest? = null

    private fun setPermissionRequest(request: PermissionRequest) {
        request.attachTo(this)
        this.request = request
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        request?.onFragmentCreated()
    }

    override fun onDestroy() {
        super.onDestroy()
        request?.onFragmentDestroy()
        // The request is dropped after being told of destruction, so results arriving later are
        // ignored.
        request = null
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        request?.onPermissionResult(requestCode, permissions, grantResults)
    }
}
