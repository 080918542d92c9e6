/*
 * Exposes one API, downloadFile: invoke passes matching events to a single FileDownloader built
 * from the constructor's context and listener, and onDestroy cancels every transfer that
 * downloader still tracks.
 */
package api.download

import android.content.Context
import app.api.check.ApiTag
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class DownloadApi(context: Context?, apiListener: ApiTag) : BaseApi(context) {
    /**
     * The non-null assertion makes a null context throw at construction; TaskAbortApi reads this
     * field to cancel single downloads.
     */
    val fileDownloader = FileDownloader(context!!, apiListener)
    override fun apis(): Array<String> {
        return arrayOf("downloadFile")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "downloadFile" -> {
                fileDownloader.download(event, param, callback)
            }
            else -> callback.onFail()
        }
    }

    override fun onDestroy() {
        fileDownloader.cancelAllTask()
    }
}
