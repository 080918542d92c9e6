/*
 * Handles the single cameraContextInvoke API by switching on the cname string in its parameters
 * and acting on the current camera obtained from CameraManager. Starting and stopping a recording,
 * and taking a photo, each run guard checks on camera presence, scan mode and recording state or
 * permission in a fixed order. Any failed guard calls onFail with no payload and returns. Starting
 * a recording then checks camera and microphone permissions and continues through permission
 * callback objects, while stopping passes the compression flag to a stop action. removeCamera
 * closes a camera by webview id, and destroying the module cancels any pending task.
 */
package app.media

import android.Manifest
import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.api.check.ApiTag
import app.camera.CameraManager
import app.video.size.CameraAsyncTask
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject

class CameraModule(activity: Activity, apiListener: ApiTag) : BaseApi(activity) {

    companion object {
        /**
         * Tag used for every trace line this module writes.
         */
        val TAG: String = CameraModule::class.java.simpleName
    }

    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A background task that is cancelled with cancel(true) and set to null when the module is
     * destroyed.
     */
    var currentTask: CameraAsyncTask? = null

    override fun apis(): Array<String> {
        // Only this one API name is routed here; invoke chooses the actual operation from cname.
        return arrayOf("cameraContextInvoke")
    }

    override fun onDestroy() {
        super.onDestroy()
        currentTask?.apply {
            cancel(true)
            currentTask = null
        }
    }

    override fun invoke(service: String?, params: JSONObject?, callback: ICallback?) {
        // A call without a service name or parameters is dropped without invoking the callback.
        if (service == null || params == null) {
            return
        }
        FinAppTrace.d(TAG, "invoke: $params")
        // getString throws JSONException when cname is absent, so such a call never reaches the
        // else branch.
        val cname: String? = params.getString("cname")
        when (cname) {
            "startRecord" -> {
                // The guards run in this order, so a device without cameras reports that cause
                // even when other conditions would also fail.
                if (!CameraManager.hasCameras()) {
                    FinAppTrace.trace(TAG, "startRecord fail(No working camera)")
                    callback?.onFail()
                    return
                }
                if (CameraManager.getCurrentCamera().isScanning) {
                    FinAppTrace.trace(TAG, "startRecord fail(ScanMode)")
                    callback?.onFail()
                    return
                }
                if (CameraManager.getCurrentCamera().isRecording) {
                    FinAppTrace.trace(TAG, "startRecord fail(Already recording)")
                    callback?.onFail()
                    return
                }
                // Recording needs both camera and microphone access. checkPermissions receives one
                // callback object per outcome, and each wraps the caller's callback; the denied
                // and error objects also get the cname.
                val permissions: Array<String> = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
                val grantedCallback = StartRecordPermissionGranted(callback)
                val deniedCallback = StartRecordPermissionDenied(callback, cname)
                val errCallback = StartRecordPermissionError(callback, cname)
                (context as Activity).checkPermissions(*permissions, granted = grantedCallback, denied = deniedCallback, disableRequestPermissions = errCallback)
            }
            "stopRecord" -> {
                if (!CameraManager.hasCameras()) {
                    FinAppTrace.trace(TAG, "stopRecord fail(No working camera)")
                    callback?.onFail()
                    return
                }
                if (CameraManager.getCurrentCamera().isScanning) {
                    FinAppTrace.trace(TAG, "stopRecord fail(ScanMode)")
                    callback?.onFail()
                    return
                }
                // Mirrors the startRecord check in reverse: stopping is allowed only while the
                // current camera reports that it is recording.
                if (!CameraManager.getCurrentCamera().isRecording) {
                    FinAppTrace.trace(TAG, "stopRecord fail(Not recording)")
                    callback?.onFail()
                    return
                }
                // A missing data object, a missing key or a non-boolean value all fall back to
                // false. For example, data {"compressed": true} yields true, and no data yields
                // false.
                val compress = try {
                    params.getJSONObject("data").getBoolean("compressed")
                } catch (e: Throwable) {
                    false
                }
                val recordCallback = StopRecordCallback(this, callback)
                // The stop action receives this module, the compress flag, the recording callback
                // and the caller's callback.
                CameraManager.getCurrentCamera().stopRecording(StopRecordAction(this, compress, recordCallback, callback))
            }
            "takePhoto" -> {
                if (!CameraManager.hasCameras()) {
                    callback?.onFail()
                    return
                }
                // Unlike startRecord, takePhoto never asks for permission: it only checks that
                // CAMERA is already granted and fails otherwise.
                val granted = isPermissionGranted(context, Manifest.permission.CAMERA)
                if (!granted) {
                    callback?.onFail()
                    return
                }
                if (CameraManager.getCurrentCamera().isScanning) {
                    callback?.onFail()
                    return
                }
                // data and quality are read with throwing getters, so a call without them raises
                // JSONException instead of calling onFail.
                val quality = params.getJSONObject("data").getString("quality")
                CameraManager.getCurrentCamera().takePhoto(quality,TakePhotoCallback(this, callback))
            }
            "CameraFrameListenerStart" -> {
                // 不做处理
            }
            "CameraFrameListenerStop" -> {
                // 不做处理
            }
            "removeCamera" -> {
                val webviewId = params.getInt("webviewId")
                // If closeCamera returns true for the given webviewId, the caller gets onSuccess
                // with errMsg removeCamera:ok; if it returns false, the caller gets onFail with
                // removeCamera:fail.
                if (CameraManager.closeCamera(webviewId)) {
                    callback?.apply {
                        onSuccess(JSONObject().apply {
                            put("errMsg", "removeCamera:ok")
                        })
                    }
                } else {
                    callback?.apply {
                        onFail(JSONObject().apply {
                            put("errMsg","removeCamera:fail")
                        })
                    }
                }

            }
            else -> {
                // Unknown cname values are only logged and the callback is never invoked, as with
                // the two frame listener cases above, which do nothing.
                FinAppTrace.d(TAG, "invoke event=$service param=$params")
            }
        }
    }
}
