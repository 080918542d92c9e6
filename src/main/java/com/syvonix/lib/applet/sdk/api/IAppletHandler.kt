/*
 * Declares what a host supplies through setAppletHandler: user info, handling of the navigation
 * bar close button, extra More menu items and their clicks, gray-release version configs, and
 * message sharing. Actions that finish later answer through IAppletCallback with success, cancel
 * or failure.
 */
package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import android.os.RemoteException

import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

import org.json.JSONObject

interface IAppletHandler {

    fun getUserInfo(): Map<String, String?>?

    fun onNavigationBarCloseButtonClicked(appId: String)

    fun getRegisteredMoreMenuItems(frameId: String?): List<MoreMenuItem>?

    fun onRegisteredMoreMenuItemClicked(
        appId: String,
        id: String,
        title: String,
        iconData: String?,
        iconBitmap: Bitmap?,
        callback: IAppletCallback)

    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>?

    @Throws(RemoteException::class)
    fun shareAppMessage(id: String, iconBitmap: Bitmap?, callback: IAppletCallback)

    interface IAppletCallback {

        // result defaults to null, so a Kotlin caller may write onSuccess() with no argument, and
        // only onCancel is declared to throw RemoteException.
        fun onSuccess(result: JSONObject? = null)

        @Throws(RemoteException::class)
        fun onCancel()

        fun onFailure()

    }

}
