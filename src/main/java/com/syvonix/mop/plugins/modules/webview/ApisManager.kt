package com.syvonix.mop.plugins.modules.webview

import android.app.Activity
import android.content.Intent
import app.api.ApiManager
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.model.Event

/**
 * The web view's api manager: runs its events on the web apis the host registered and hands those
 * apis the activity's lifecycle.
 */
class ApisManager(activity: Activity) : ApiManager(activity) {

    // Each api may be registered under several names, so it is notified once.
    private val apis: List<IApi>
        get() = FinAppClient.extensionWebApiManager.getRegisteredApis().values.distinct()

    fun handleEvent(event: Event, bridge: IBridge) {
        invokeApi(event, bridge)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Every pending callback's api gets every result, so each api must check requestCode
        // itself.
        for ((_, pair) in callbacks) {
            pair.first.onActivityResult(requestCode, resultCode, data, pair.second)
        }
    }

    /**
     * The list is read anew on each call, so apis registered later also receive later lifecycle
     * calls.
     */
    fun onCreate() = apis.forEach { it.onCreate() }

    fun onDestroy() = apis.forEach { it.onDestroy() }

    fun onPause() = apis.forEach { it.onPause() }

    fun onResume() = apis.forEach { it.onResume() }

    fun onNewIntent(intent: Intent?) = apis.forEach { it.onNewIntent(intent) }
}
