/*
 * Receives per-applet lifecycle notifications, each keyed by appId, once registered through
 * setAppletLifecycleCallback.
 */
package com.syvonix.lib.applet.sdk.api

interface IAppletLifecycleCallback {

    fun onCreate(appId: String)

    fun onStart(appId: String)

    fun onResume(appId: String)

    fun onPause(appId: String)

    fun onStop(appId: String)

    fun onDestroy(appId: String)

}
