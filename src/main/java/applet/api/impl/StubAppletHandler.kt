/*
 * Supplies a do-nothing IAppletHandler: queries return null and click handlers ignore their input.
 * Sharing is the one exception, since it calls the callback's onCancel so that a caller waiting on
 * the share still gets an answer.
 */
package applet.api.impl

import android.graphics.Bitmap
import android.os.RemoteException
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler

/**
 * Stub实现，Applet注册回调
 */
class StubAppletHandler : IAppletHandler {

    override fun getUserInfo(): Map<String, String?>? = null

    override fun getRegisteredMoreMenuItems(appId: String?): List<MoreMenuItem>? = null

    override fun onNavigationBarCloseButtonClicked(appId: String) {
    }

    override fun onRegisteredMoreMenuItemClicked(
        appId: String,
        path: String,
        menuItemId: String,
        extra: String?,
        bitmap: Bitmap?,
        callback: IAppletHandler.IAppletCallback
    ) {
    }

    override fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? = null

    @Throws(RemoteException::class)
    override fun shareAppMessage(
        appInfo: String,
        bitmap: Bitmap?,
        callback: IAppletHandler.IAppletCallback
    ) {
        // Reports cancel at once, without using appInfo or bitmap.
        callback.onCancel()
    }

}
