/*
 * Exposes getSuperviseInfo. It either reports the event as disabled when the global applet config
 * turns it off, or starts a SuperviseInfoTask on the shared AsyncTask thread pool so device
 * details are gathered off the calling thread.
 */
package app.supervise

import android.content.Context
import android.os.AsyncTask
import app.applet.load.FinAppState
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class SuperviseApi(context: Context) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf(
            "getSuperviseInfo"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSuperviseInfo" -> {
                if (FinAppState.finAppConfig.isDisableGetSuperviseInfo) {
                    callback.disabled(event)
                } else {
                    // The task uses this api for its context and answers the callback when it
                    // finishes.
                    SuperviseInfoTask(
                        this,
                        callback
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                }
            }
        }
    }

}
