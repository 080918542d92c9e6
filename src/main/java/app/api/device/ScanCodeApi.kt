/*
 * Serves the "scanCode" API. A call opens ScanCaptureActivity under request code 3. When that
 * request returns, the "result" and "scanType" extras are reported as success; any other outcome
 * is reported as a cancel.
 */
package app.api.device

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.scancode.ui.activity.ScanCaptureActivity
import org.json.JSONObject

/**
 * 扫码：打开扫码页，回传 {result, scanType}
 */
class ScanCodeApi(activity: Activity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("scanCode")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The call's param is not read, so the caller has no options that change the scan page.
        callback.startActivityForResult(Intent(context, ScanCaptureActivity::class.java), REQUEST_SCAN_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Results for other request codes belong to other requests, so nothing is reported to this
        // callback.
        if (requestCode != REQUEST_SCAN_CODE) {
            return
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            callback.onSuccess(JSONObject()
                .put("result", data.getStringExtra("result"))
                .put("scanType", data.getStringExtra("scanType")))
        } else {
            // A non-OK result code, or an OK result without an Intent, is reported as a cancel
            // rather than a failure.
            callback.onCancel()
        }
    }

    companion object {
        private const val REQUEST_SCAN_CODE = 3
    }
}
