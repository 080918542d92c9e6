/*
 * Answers the single getFinstoreConfig call by reading a string from the hosting
 * FinAppHomeActivity and returning it parsed as a JSON object. An empty string, a host of another
 * activity type, or text that fails to parse each end in onFail. Other event names get no
 * callback.
 */
package app.api.media

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

internal class FinStoreConfigApi(
    private val mActivity: Activity
) : BaseApi(mActivity) {

    override fun apis(): Array<String> =
        arrayOf(
            "getFinstoreConfig"
        )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when(event) {
            "getFinstoreConfig" -> {
                try {
                    val fid = (mActivity as FinAppHomeActivity).getFinStoreApp()
                    if (fid.isEmpty()) {
                        callback.onFail()
                    } else {
                        val result = JSONObject(fid)
                        callback.onSuccess(result)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFail()
                }
            }
        }
    }
}
