/*
 * Forwards a scan result JSON to the page as an onCameraScanCode event, run from the component's
 * post queue.
 */
package app.scanner

import org.json.JSONObject

class ScanCodeRunnable(val listener: CameraOpenCallback.ScanCodeListener, val scanResult: JSONObject) : Runnable {
    override fun run() {
        listener.openCallback.readyCallback.component.pageCore.subscribeHandler("onCameraScanCode", scanResult.toString())
    }
}
