/*
 * Bridges a host live player to the native view lifecycle. onCreateView resolves and instantiates
 * the host class registered under "live-player", builds the view from the page params, and stores
 * the player and its event handler for later calls. Six player callbacks are relayed to the page's
 * event channel. Updates and destroy go to the stored player, and tasks are routed by name to the
 * handler, which replies through the given callback.
 */
package app.chat.component.media

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * Built-in "live-player" native view: the view, its events and tasks come from the host's
 * ILivePlayer; without one the view stays empty and every task fails.
 */
class LivePlayerNativeView : INativeView {

    /**
     * Null until onCreateView finds a host player; the safe calls in update and destroy then skip
     * silently.
     */
    private var livePlayer: ILivePlayer? = null
    private var eventHandler: ILivePlayer.EventHandler? = null

    override fun onCreateView(context: Context, params: ShowNativeViewParams, channel: INativeView.EventChannel): View {
        val player = context.createInnerNativeView<ILivePlayer>("live-player") ?: return View(context)
        livePlayer = player
        // Entering and leaving picture-in-picture carry no payload, so they are sent with an empty
        // map. The other four events pass the host's data on unchanged.
        val view = player.onCreateLivePlayer(context, params.paramsAs(LivePlayerParams::class.java), params, object : ILivePlayer.Callback {
            override fun onAudioVolumeNotify(data: Map<String, Any>) = channel.send("onAudioVolumeNotify", data)
            override fun onEnterPictureInPicture() = channel.send("onEnterPictureInPicture", emptyMap())
            override fun onLeavePictureInPicture() = channel.send("onLeavePictureInPicture", emptyMap())
            override fun onFullScreenChange(data: Map<String, Any>) = channel.send("onFullScreenChange", data)
            override fun onNetStatus(data: Map<String, Any>) = channel.send("onNetStatus", data)
            override fun onStateChange(data: Map<String, Any>) = channel.send("onStateChange", data)
        })
        // The handler takes the view just created and the page's nativeViewId, so it can only be
        // made after the view exists.
        eventHandler = player.onCreateEventHandler(context, params.nativeViewId, view)
        return view
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, nativeView: View) {
        // Params are read again from the page's map on each update, and the view made in
        // onCreateView is passed back to the player.
        livePlayer?.onUpdateLivePlayer(context, params.paramsAs(LivePlayerParams::class.java), params, nativeView)
    }

    override fun onDestroyView(context: Context, viewId: String, nativeView: View) {
        livePlayer?.onDestroyLivePlayer(context, viewId, nativeView)
    }

    override fun onInvokeNativeViewTask(context: Context, params: InvokeNativeViewTaskParams, nativeView: View, callback: INativeView.ICallback) {
        // A missing handler means no host player was found, so every task fails with an empty map.
        val handler = eventHandler ?: return callback.onFail(emptyMap())
        val data = params.data
        // Names are matched exactly and are case-sensitive. livePlayerPlay, livePlayerMute and the
        // two exit names use "livePlayer", while pause, request full screen, resume, snapshot and
        // stop use "liveplayer". A page sending "livePlayerPause" therefore reaches the else
        // branch and fails.
        when (params.eventName) {
            "livePlayerPlay" -> handler.livePlayerPlay(data, callback)
            "livePlayerExitPictureInPicture" -> handler.livePlayerExitPictureInPicture(data, callback)
            "livePlayerExitFullScreen" -> handler.livePlayerExitFullScreen(data, callback)
            "livePlayerMute" -> handler.livePlayerMute(data, callback)
            "liveplayerPause" -> handler.liveplayerPause(data, callback)
            "liveplayerRequestFullScreen" -> handler.liveplayerRequestFullScreen(data, callback)
            "liveplayerResume" -> handler.liveplayerResume(data, callback)
            "liveplayerSnapshot" -> handler.liveplayerSnapshot(data, callback)
            "liveplayerStop" -> handler.liveplayerStop(data, callback)
            else -> callback.onFail(emptyMap())
        }
    }
}
