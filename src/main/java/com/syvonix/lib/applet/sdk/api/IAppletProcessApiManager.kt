/*
 * Declares the API used from inside an applet's own process: the current applet's info and id,
 * custom events, the web view URL and user agent, and calls into the main process. Answers come
 * through FinCallback, and setMainProcessCallHandler installs a handler whose onMainProcessCall
 * gets a name, optional params and a callback to reply with.
 */
package com.syvonix.lib.applet.sdk.api

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback

interface IAppletProcessApiManager {

    fun getAppletInfo(): FinAppInfo?

    fun getCurrentAppletId(): String?

    fun sendCustomEvent(event: String)

    fun getCurrentWebViewURL(callback: FinCallback<String?>)

    fun getCurrentWebViewUserAgent(callback: FinCallback<String?>)

    /**
     * callback is nullable, so a call may be made without waiting for a reply.
     */
    fun callInMainProcess(name: String, params: String?, callback: FinCallback<String?>?)

    fun setMainProcessCallHandler(handler: MainProcessCallHandler)

    interface MainProcessCallHandler {
        fun onMainProcessCall(name: String, params: String?, callback: FinCallback<String>)
    }

}
