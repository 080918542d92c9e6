/*
 * Routes taskAbort to the cancelTask of the matching download, upload or request API, chosen by
 * the type parameter. Any of the three may be null, and then that type is ignored.
 */
package api.download

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class TaskAbortApi(
    context: Context,
    private val requestApi: RequestApi?,
    private val downloadApi: DownloadApi?,
    private val uploadFileApi: UploadFileApi?
) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf("taskAbort")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // A missing type defaults to request; an unknown type matches no branch.
        val taskType = param.optString("type", "request")
        val taskId = param.optString("taskId")
        // An empty taskId skips cancellation. No branch invokes the callback, whether or not a
        // task was found.
        if (!taskId.isNullOrEmpty()) {
            when (taskType) {
                "downloadFile" -> {
                    downloadApi?.fileDownloader?.cancelTask(taskId)
                }
                "uploadFile" -> {
                    uploadFileApi?.cancelTask(taskId)
                }
                "request" -> {
                    requestApi?.cancelTask(taskId)
                }
            }
        }
    }
}
