/*
 * Hosts a native camera preview inside a page and answers the page's camera calls through
 * pageCore.invokeCallbackHandler. bind must run before the callbacks fire, since pageCore and
 * appConfig are lateinit. openCameraWithPermission checks the camera permission, then insertCamera
 * places a Camera1 preview at the requested position and opens a device through CameraManager. It
 * hands CameraReadyCallback to configure, which opens the device with CameraOpenCallback to report
 * the result. Losing window focus releases the camera, and regaining it resets the camera through
 * needsRefresh.
 */
package app.scanner

import android.Manifest
import android.app.Activity
import android.content.Context
import android.widget.FrameLayout
import app.camera.CameraDevice
import app.camera.CameraManager
import app.camera.legacy.Camera1
import app.chat.PageLayout
import app.frame.FrameContainer
import app.util.numberToPx
import app.util.resetCamera
import app.util.resetPreview
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.google.gson.Gson
import org.json.JSONObject
import java.io.File

class CameraComponent(context: Context) : FrameContainer(context) {

    private val gsonLazy = lazy { Gson() }
    val stateListener = CameraStateAdapter(this)
    lateinit var pageCore: PageLayout
    lateinit var appConfig: AppConfig
    /**
     * Set when the camera was released at focus loss, so regaining focus resets it even though it
     * is no longer open.
     */
    var needsRefresh = false

    fun bind(pageCore: PageLayout, config: AppConfig) {
        this.pageCore = pageCore
        this.appConfig = config
    }

    fun openCameraWithPermission(params: String?, callbackId: String?) {
        // Null params do nothing and send no callback.
        params?.let {
            (context as Activity).checkPermissions(Manifest.permission.CAMERA,
                    granted = { insertCamera(params, callbackId) },
                    denied = {
                        pageCore.invokeCallbackHandler(callbackId, JSONObject().put("errMsg", "insertCamera:fail unauthorized").toString())
                    },
                    disableRequestPermissions = {
                        pageCore.invokeCallbackHandler(callbackId, JSONObject().put("errMsg", "insertCamera:fail unauthorized disableauthorized").toString())
                    })
        }
    }

    fun updateCamera(params: String?, callbackId: String?) {
        params?.let {
            // Without a camera, the update fails before params are parsed.
            if (!CameraManager.hasCameras()) {
                pageCore.invokeCallbackHandler(callbackId, JSONObject().put("errMsg", "updateCamera:fail - no working camera").toString())
                return
            }
            val json = JSONObject(params)
            json.getString("cname")?.let {
                // Only flash and devicePosition are handled, and any other cname gets no callback.
                when (it) {
                    "flash" -> {
                        // The data field is the flash mode string, passed straight to the current
                        // camera.
                        val mode = json.getString("data")
                        with(CameraManager.getCurrentCamera()) {
                            setFlashMode(mode)
                        }
                        pageCore.invokeCallbackHandler(callbackId, JSONObject().put("errMsg", "updateCamera:ok").toString())
                    }

                    "devicePosition" -> {
                        CameraManager.getCurrentCamera().stopRecording()
                        pageCore.invokeCallbackHandler(callbackId, JSONObject().put("errMsg", "updateCamera:ok").toString())
                    }
                }

            }
        }
    }

    /**
     * Focus changes are ignored unless permission is granted and a camera is open or, on regained
     * focus, was released at focus loss.
     */
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)

        if (!isPermissionGranted(context, Manifest.permission.CAMERA)) return

        if (!CameraManager.hasCameras()) return

        if (!CameraManager.getCurrentCamera().isOpen() && !(hasWindowFocus && needsRefresh)) return

        // On regain, the camera is reset and the flag cleared. On loss, an active recording's
        // preview is reset before release, and the flag marks the camera for reset on return.
        if (hasWindowFocus) {
            CameraManager.getCurrentCamera().resetCamera()
            needsRefresh = false
        } else {
            CameraManager.withCurrentCamera {
                if (isRecording) {
                    resetPreview()
                }
                release()
                needsRefresh = true
            }
        }
    }

    private fun insertCamera(params: String, callbackId: String?) {
        val cameraParams: CameraParams
        try {
            // A malformed params string is logged, and insertCamera returns without notifying the
            // page.
            cameraParams = gsonLazy.value.fromJson(params, CameraParams::class.java)
        } catch (t: Throwable) {
            t.printStackTrace()
            return
        }
        // The camera id becomes this view's tag.
        tag = cameraParams.cameraId
        // Position values are truncated to Int before numberToPx, so a width of 120.9 becomes 120,
        // and a missing value gives 0.
        val lp = FrameLayout.LayoutParams(cameraParams.position.width?.toInt()?.numberToPx(context) ?: 0,
                cameraParams.position.height?.toInt()?.numberToPx(context) ?: 0)
        lp.leftMargin = cameraParams.position.left?.toInt()?.numberToPx(context) ?: 0
        lp.topMargin = cameraParams.position.top?.toInt()?.numberToPx(context) ?: 0

        val preview = Camera1(context)
        addView(preview, lp)
        val photoDir = File(appConfig.getMiniAppTempPath(context))
        if (!photoDir.exists()) {
            photoDir.mkdirs()
        }

        // Recording output uses the same temp directory as photos.
        val recordingDir = File(appConfig.getMiniAppTempPath(context))
        val device = CameraManager.openCamera(cameraParams.webviewId, context)
        device.configure(preview, CameraDevice.OutputDirs(photoDir, recordingDir), CameraReadyCallback(device, this, preview, photoDir, recordingDir, cameraParams, callbackId))
    }

    /**
     * Bridges configure and open. onReady opens the device with these params and carries the
     * preview and callbackId on to CameraOpenCallback.
     */
    class CameraReadyCallback(val device: CameraDevice, val component: CameraComponent, val preview: Camera1, photoDir: File, recordingDir: File, val params: CameraParams, val callbackId: String?) : CameraDevice.ShutterCallback {
        override fun onReady() {
            device.open(component.context, params, CameraOpenCallback(this))
        }
    }

    companion object {
        private val TAG = CameraComponent::class.java.simpleName
    }
}
