/*
 * Routes storage events to a shared StorageModuleHandler, passing along the event name and, where
 * present, the parameters. Events ending in "Sync" take the synchronous path and return the
 * handler's string result directly. The other events take the asynchronous path and hand the
 * handler a callback for the reply. Sync and async calls share one handler, which is built on
 * first use.
 */
package app.api.storage

import android.content.Context
import app.api.check.ApiHandlerBase
import app.api.check.ApiTag
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class StorageApi(context: Context, private val apiListener: ApiTag): ApiHandlerBase(context) {
    /**
     * Lazy creation means no handler exists until the first storage event is dispatched, and it
     * then receives this API object and the listener.
     */
    private val storageModuleHandler: StorageModuleHandler by lazy { StorageModuleHandler(context, this, apiListener)}

    override fun apis(): Array<String> {
        return arrayOf(
            "setStorage",
            "setStorageSync",
            "getStorage",
            "getStorageSync",
            "getStorageInfo",
            "getStorageInfoSync",
            "removeStorage",
            "removeStorageSync",
            "clearStorage",
            "clearStorageSync"
        )
    }

    /**
     * Returns whatever the handler returns, and null for any event outside the five sync names.
     */
    override fun invokeSync(event: String, param: JSONObject): String? {
        return when (event) {
            "setStorageSync" -> storageModuleHandler.setStorageSync(event, param)
            "getStorageSync" -> storageModuleHandler.getStorageSync(event, param)
            "getStorageInfoSync" -> storageModuleHandler.getStorageInfoSync(event)
            "removeStorageSync" -> storageModuleHandler.removeStorageSync(event, param)
            "clearStorageSync" -> storageModuleHandler.clearStorageSync(event)
            else -> null
        }
    }

    /**
     * An unknown event falls through silently, so its callback is never invoked.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setStorage" -> storageModuleHandler.setStorage(event, param, callback)
            "getStorage" -> storageModuleHandler.getStorage(event, param, callback)
            "getStorageInfo" -> storageModuleHandler.getStorageInfo(event, callback)
            "removeStorage" -> storageModuleHandler.removeStorage(event, param, callback)
            "clearStorage" -> storageModuleHandler.clearStorage(event, callback)
            else -> {
            }
        }
    }
}
