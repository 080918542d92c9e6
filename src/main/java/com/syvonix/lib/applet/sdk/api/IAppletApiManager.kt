/*
 * Declares the host-side entry points for applets. It installs handlers and callbacks, and it
 * launches an applet by id, by decrypted request, from bundled assets, by path or with extras. It
 * lists and removes used applets, closes running ones, and reaches into an applet's web view,
 * storage paths, cookies and JavaScript. Results that may not be ready at once come back through
 * FinCallback or FinSimpleCallback rather than as return values. AppletProcessCallHandler has the
 * same appId, method, params and callback shape as callInAppletProcess.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import android.graphics.Bitmap

import com.syvonix.lib.applet.anim.Anim
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest

interface IAppletApiManager {

    /**
     * The nullable Int lets an implementation report that no process id exists for appId.
     */
    fun getFinAppProcessId(appId: String): Int?

    fun setAppletHandler(handler: IAppletHandler)

    fun setAppletSessionCallback(callback: AppletSessionCallback)

    fun setAppletLifecycleCallback(callback: IAppletLifecycleCallback)

    fun setActivityTransitionAnim(anim: Anim)

    fun setAppletProcessCallHandler(handler: AppletProcessCallHandler)

    fun startApplet(context: Context, appId: String)

    /**
     * A Kotlin call with only context and appId resolves to the two-argument overload above, not
     * this one, because overload resolution prefers a candidate that needs no defaults.
     */
    fun startApplet(context: Context,
                    appId: String,
                    sequence: Int? = null,
                    params: FinAppInfo.StartParams? = null)

    fun startApplet(context: Context, request: StartAppletDecryptRequest)

    fun startAppletInAssets(context: Context, info: FinAppInfo)

    /**
     * path is required here, while sequence and params again default to null.
     */
    fun startApplet(context: Context,
                    appId: String,
                    path: String,
                    sequence: Int? = null,
                    params: FinAppInfo.StartParams? = null)

    /**
     * extras is a plain string map, unlike the typed StartParams that the other overloads take.
     */
    fun startApplet(context: Context,
                    appId: String,
                    extras: Map<String, String>)

    fun getUsedApplets(): List<FinApplet>

    fun getUsedApplet(appId: String): FinApplet?

    fun getAppletInfo(appId: String): FinAppInfo?

    fun isUsedApplet(appId: String): Boolean

    fun finishRunningApplet(appId: String)

    fun finishAllRunningApplets()

    fun removeUsedApplet(appId: String)

    fun removeAllUsedApplets()

    fun closeApplet(appId: String)

    fun closeApplets()

    fun clearApplets()

    fun getCurrentWebViewURL(callback: FinCallback<String>)

    fun getCurrentWebViewUserAgent(callback: FinCallback<String>)

    /**
     * frameId is an Int here, while IAppletHandler.getRegisteredMoreMenuItems takes frameId as a
     * nullable String.
     */
    fun callJS(appId: String, method: String?, param: String?, frameId: Int, callback: FinCallback<String>)

    fun getAppletSourcePath(context: Context, appId: String): String?

    fun getAppletUserDataPath(context: Context, appId: String): String?

    fun getAppletTempPath(context: Context, appId: String): String?

    fun getCurrentAppletId(): String?

    fun captureAppletPicture(appId: String, callback: FinCallback<Bitmap>)

    fun setCookie(context: Context, url: String, name: String, value: String)

    fun removeCookie(context: Context, url: String, name: String)

    fun parseAppletInfoFromWXQrCode(qrCode: String, url: String, callback: FinSimpleCallback<ParsedAppletInfo>)

    fun searchApplet(request: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>)

    fun sendCustomEvent(context: Context, event: String)

    fun sendCustomEvent(appId: String, event: String)

    /**
     * callback is nullable, so a caller can send a call without asking for a reply, whereas
     * onAppletProcessCall always declares a non-null callback.
     */
    fun callInAppletProcess(appId: String, method: String, param: String?, callback: FinCallback<String>?)

    /**
     * As a fun interface, it can be passed to setAppletSessionCallback as a Kotlin lambda, and
     * appId may arrive as null.
     */
    fun interface AppletSessionCallback {
        fun onAppletSessionInvalid(appId: String?)
    }

    /**
     * The reply goes through callback, whose String result type matches the callback of
     * callInAppletProcess.
     */
    fun interface AppletProcessCallHandler {
        fun onAppletProcessCall(appId: String, method: String, params: String?, callback: FinCallback<String>)
    }

}
