/*
 * Adapts a host-supplied camera to the native view lifecycle. onCreateView looks up and
 * instantiates the host class registered under "camera", builds the view from the page params, and
 * keeps the host and its event handler in two fields. Update, destroy and task calls read those
 * fields, so onCreateView has to run first on the same instance. Tasks are dispatched by name to
 * the handler, which answers through the callback it is given.
 */
package app.chat.component.media

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * Built-in "camera" native view: the view, its events and tasks come from the host's ICamera;
 * without one the view stays empty and every task fails.
 */
class CameraNativeView : INativeView {

    /**
     * Set only when onCreateView finds a host class; while it stays null, the safe calls in update
     * and destroy do nothing.
     */
    private var camera: ICamera? = null
    private var eventHandler: ICamera.EventHandler? = null

    override fun onCreateView(context: Context, params: ShowNativeViewParams, channel: INativeView.EventChannel): View {
        val host = context.createInnerNativeView<ICamera>("camera") ?: return View(context)
        camera = host
        // The page's params map is converted to CameraParams on each call, and a null map yields
        // an object read from empty JSON. Every host callback is relayed to the channel under its
        // own name, with an empty map for stop and error.
        val view = host.onCreateCamera(context, params.paramsAs(CameraParams::class.java), params, object : ICamera.Callback {
            override fun onInitDone(data: Map<String, Any>) = channel.send("onInitDone", data)
            override fun onStop() = channel.send("onStop", emptyMap())
            override fun onError() = channel.send("onError", emptyMap())
            override fun onScanCode(data: Map<String, Any>) = channel.send("onScanCode", data)
        })
        // The handler is built after the view because it takes that view together with the page's
        // nativeViewId.
        eventHandler = host.onCreateEventHandler(context, params.nativeViewId, view)
        return view
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, nativeView: View) {
        camera?.onUpdateCamera(context, params.paramsAs(CameraParams::class.java), params, nativeView)
    }

    override fun onDestroyView(context: Context, viewId: String, nativeView: View) {
        camera?.onDestroyCamera(context, viewId, nativeView)
    }

    override fun onInvokeNativeViewTask(context: Context, params: InvokeNativeViewTaskParams, nativeView: View, callback: INativeView.ICallback) {
        // With no handler, for example when no host was registered, a task such as
        // "takeCameraPhoto" goes straight to onFail with an empty map.
        val handler = eventHandler ?: return callback.onFail(emptyMap())
        val data = params.data
        when (params.eventName) {
            "startCameraRecord" -> handler.startCameraRecord(data, callback)
            "stopCameraRecord" -> handler.stopCameraRecord(data, callback)
            "takeCameraPhoto" -> handler.takeCameraPhoto(data, callback)
            "cameraFrameListenerStart" -> handler.cameraFrameListenerStart(data, callback)
            "cameraFrameListenerStop" -> handler.cameraFrameListenerStop(data, callback)
            "setCameraZoom" -> handler.setCameraZoom(data, callback)
            else -> callback.onFail(emptyMap())
        }
    }
}
