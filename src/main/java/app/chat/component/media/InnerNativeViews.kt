package app.chat.component.media

import android.content.Context
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

/**
 * Creates the host's implementation of a built-in native view type ("live-player", "live-pusher",
 * "camera"), which the host sets on FinAppClient.nativeViewManager in the main process; its class
 * name comes over AIDL (getInnerRegisteredNativeViews). Null when the host set none.
 */
internal inline fun <reified T> Context.createInnerNativeView(type: String): T? {
    // className stays null unless this context is a FinAppBaseActivity and the AIDL block runs, so
    // any other context gets null.
    var className: String? = null
    (this as? FinAppBaseActivity)?.invokeAidlServerApi("getInnerRegisteredNativeViews") {
        className = getInnerRegisteredNativeViews()?.get(type) as? String
    }
    // The class needs a public no-argument constructor; an instance that is not a T gives null.
    return className?.let { Class.forName(it).newInstance() as? T }
}

/**
 * The page's params map read as the given params class.
 */
internal fun <T> ShowNativeViewParams.paramsAs(cls: Class<T>): T =
    gSon.fromJson(gSon.toJsonTree(params ?: emptyMap<String, Any>()), cls)
