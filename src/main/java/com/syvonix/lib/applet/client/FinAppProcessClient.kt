/*
 * Holds the applet-process side of the SDK: a lazily built process API manager, the current applet
 * activity, the handler for calls from the main process, and a host-supplied Callback that lists
 * extension APIs for a given activity.
 */
package com.syvonix.lib.applet.client

import android.app.Activity

import applet.api.impl.AppletProcessApiManager

import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager

/**
 * Applet AppKit 客户端（小程序进程）
 */
object FinAppProcessClient {

    val appletProcessApiManager: IAppletProcessApiManager by lazy {
        AppletProcessApiManager()
    }

    var appletProcessActivity: Activity? = null
        internal set

    /**
     * 主进程调用小程序进程的API处理器
     */
    internal var mainProcessCallHandler:IAppletProcessApiManager.MainProcessCallHandler? = null

    /**
     * 注册的扩展容器接口接口回调
     */
    var callback: Callback? = null

    /**
     * Both methods may return null.
     */
    interface Callback {
        fun getRegisterExtensionApis(activity: Activity): List<IApi>?

        fun getRegisterExtensionWebApis(activity: Activity): List<IApi>?
    }

}
