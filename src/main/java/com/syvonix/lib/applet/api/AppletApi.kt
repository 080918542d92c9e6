/*
 * Base for APIs whose invoke also takes a subscribeHandler; the three-argument BaseApi invoke
 * forwards to it with an empty handler string, so subclasses implement only the four-argument
 * form.
 */
package com.syvonix.lib.applet.api

import android.content.Context
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal abstract class AppletApi(
    context: Context
) : BaseApi(context) {

    abstract fun invoke(subscribeHandler: String?, event: String, param: JSONObject, callback: ICallback)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        invoke("", event, param, callback)
    }
}
