/*
 * Advertises stopVoice, playVoice and pauseVoice, but answers each one through apiUnimplemented
 * under its own name. Any other event gets no callback.
 */
package app.media

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiUnimplemented
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class VoiceApi(activity: Activity) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf("stopVoice", "playVoice", "pauseVoice")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "stopVoice" -> apiUnimplemented(callback, "stopVoice")
            "playVoice" -> apiUnimplemented(callback, "playVoice")
            "pauseVoice" -> apiUnimplemented(callback, "pauseVoice")
        }
    }
}
