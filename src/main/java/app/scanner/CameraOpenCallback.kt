/*
 * Reports the result of opening the camera to the page and wires up scanning and state tracking.
 * On failure it removes the preview and sends a fail message. On success it sets a scan listener
 * in scan-code mode, sends ok with the preview's maxZoom and registers the component's state
 * listener under the webview id.
 */
package app.scanner

import app.camera.CameraDevice
import app.camera.CameraManager
import org.json.JSONObject

class CameraOpenCallback(val readyCallback: CameraComponent.CameraReadyCallback) : (Boolean) -> Unit {

    override fun invoke(success: Boolean) {
        if (!success) {
            // Page and view work is queued through the component's post.
            readyCallback.component.post {
                readyCallback.component.removeView(readyCallback.preview)
                readyCallback.component.pageCore.invokeCallbackHandler(readyCallback.callbackId, JSONObject().put("errMsg", "insertCamera:fail can not connect to camera service, may using by another app").toString())
            }
            return
        }

        // Scan results come through the scan callback only in scan-code mode.
        if (readyCallback.params.isScanCodeMode()) {
            readyCallback.device.setScanCallback(ScanCodeListener(this))
        }

        readyCallback.component.post {
            readyCallback.component.pageCore.invokeCallbackHandler(readyCallback.callbackId, JSONObject().put("errMsg", "insertCamera:ok").put("maxZoom", readyCallback.preview.maxZoom).toString())
        }

        CameraManager.addCallback(readyCallback.params.webviewId, readyCallback.component.stateListener)
    }

    class ScanCodeListener(val openCallback: CameraOpenCallback) : CameraDevice.ScanCallback {
        override fun onScanCode(result: JSONObject) {
            openCallback.readyCallback.component.post(ScanCodeRunnable(this, result))
        }
    }
}
