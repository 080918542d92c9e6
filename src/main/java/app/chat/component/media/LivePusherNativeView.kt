/*
 * Bridges a host live pusher to the native view lifecycle. onCreateView resolves and instantiates
 * the host class registered under "live-pusher", builds the view from the page params, and stores
 * the pusher and its event handler in two fields. Seven pusher callbacks, covering errors, network
 * and state changes, audio volume and background music, are relayed to the page's event channel.
 * Updates and destroy go to the stored pusher, and fifteen task names are routed to matching
 * handler methods.
 */
package app.chat.component.media

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * Built-in "live-pusher" native view: the view, its events and tasks come from the host's
 * ILivePusher; without one the view stays empty and every task fails.
 */
class LivePusherNativeView : INativeView {

    /**
     * Assigned only when a host pusher is found in onCreateView; while it is null, update and
     * destroy do nothing.
     */
    private var livePusher: ILivePusher? = null
    private var eventHandler: ILivePusher.EventHandler? = null

    override fun onCreateView(context: Context, params: ShowNativeViewParams, channel: INativeView.EventChannel): View {
        val pusher = context.createInnerNativeView<ILivePusher>("live-pusher") ?: return View(context)
        livePusher = pusher
        // Params are built from the page's map, and a null map gives an object read from empty
        // JSON. Background music start and complete send an empty map. The other five events
        // forward the host's data under the same name.
        val view = pusher.onCreateLivePusher(context, params.paramsAs(LivePusherParams::class.java), params, object : ILivePusher.Callback {
            override fun onError(data: Map<String, Any>) = channel.send("onError", data)
            override fun onNetStatus(data: Map<String, Any>) = channel.send("onNetStatus", data)
            override fun onStateChange(data: Map<String, Any>) = channel.send("onStateChange", data)
            override fun onAudioVolumeNotify(data: Map<String, Any>) = channel.send("onAudioVolumeNotify", data)
            override fun onBgmStart() = channel.send("onBgmStart", emptyMap())
            override fun onBgmProgress(data: Map<String, Any>) = channel.send("onBgmProgress", data)
            override fun onBgmComplete() = channel.send("onBgmComplete", emptyMap())
        })
        // The handler is bound to the new view and to the page's nativeViewId, so it must be
        // created after the view.
        eventHandler = pusher.onCreateEventHandler(context, params.nativeViewId, view)
        return view
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, nativeView: View) {
        // Each update converts the page's params again and hands the original view back to the
        // pusher.
        livePusher?.onUpdateLivePusher(context, params.paramsAs(LivePusherParams::class.java), params, nativeView)
    }

    override fun onDestroyView(context: Context, viewId: String, nativeView: View) {
        // Destroy is passed the view id as well as the view, letting the host release what it
        // created for that id.
        livePusher?.onDestroyLivePusher(context, viewId, nativeView)
    }

    override fun onInvokeNativeViewTask(context: Context, params: InvokeNativeViewTaskParams, nativeView: View, callback: INativeView.ICallback) {
        // With no handler, because no host pusher was registered, any task fails at once with an
        // empty map.
        val handler = eventHandler ?: return callback.onFail(emptyMap())
        val data = params.data
        // Each name calls the handler method of the same spelling, with the raw data and the
        // caller's callback. For example, "livePusherSetMICVolume" reaches livePusherSetMICVolume.
        // A name differing only in case, such as "livePusherSetMicVolume", falls to else and fails
        // with an empty map.
        when (params.eventName) {
            "livePusherStart" -> handler.livePusherStart(data, callback)
            "livePusherPause" -> handler.livePusherPause(data, callback)
            "livePusherStop" -> handler.livePusherStop(data, callback)
            "livePusherResume" -> handler.livePusherResume(data, callback)
            "livePusherStartPreview" -> handler.livePusherStartPreview(data, callback)
            "livePusherStopPreview" -> handler.livePusherStopPreview(data, callback)
            "livePusherSwitchCamera" -> handler.livePusherSwitchCamera(data, callback)
            "livePusherSetMICVolume" -> handler.livePusherSetMICVolume(data, callback)
            "livePusherSetBGMVolume" -> handler.livePusherSetBGMVolume(data, callback)
            "livePusherSnapshot" -> handler.livePusherSnapshot(data, callback)
            "livePusherToggleTorch" -> handler.livePusherToggleTorch(data, callback)
            "livePusherPlayBGM" -> handler.livePusherPlayBGM(data, callback)
            "livePusherPauseBGM" -> handler.livePusherPauseBGM(data, callback)
            "livePusherResumeBGM" -> handler.livePusherResumeBGM(data, callback)
            "livePusherStopBGM" -> handler.livePusherStopBGM(data, callback)
            else -> callback.onFail(emptyMap())
        }
    }
}
