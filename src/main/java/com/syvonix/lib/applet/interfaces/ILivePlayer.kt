/*
 * Declares the hooks a host implements to provide a native live player view. Creation returns the
 * View and takes a Callback for pushing volume, picture-in-picture, full-screen, network and state
 * events. Update and destroy receive a View, and onCreateEventHandler ties an EventHandler to a
 * player id and view so that playback commands can run and answer through INativeView.ICallback.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePlayerParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ILivePlayer {

    fun onCreateLivePlayer(
            context: Context,
            livePlayerParams: LivePlayerParams,
            nsnvParams: ShowNativeViewParams,
            callback: Callback
    ): View

    /**
     * Receives fresh params together with an existing View rather than returning a new one.
     */
    fun onUpdateLivePlayer(
            context: Context,
            livePlayerParams: LivePlayerParams,
            nsnvParams: ShowNativeViewParams,
            livePlayerView: View
    )

    fun onDestroyLivePlayer(context: Context, livePlayerId: String, livePlayerView: View)

    fun onCreateEventHandler(
            context: Context,
            livePlayerId: String,
            livePlayerView: View
    ): EventHandler

    /**
     * Only carries events outward; unlike EventHandler, none of these methods takes a reply
     * callback.
     */
    interface Callback {
        fun onAudioVolumeNotify(data: Map<String, Any>)
        fun onEnterPictureInPicture()
        fun onLeavePictureInPicture()
        fun onFullScreenChange(data: Map<String, Any>)
        fun onNetStatus(data: Map<String, Any>)
        fun onStateChange(data: Map<String, Any>)
    }

    interface EventHandler {
        fun livePlayerPlay(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePlayerExitPictureInPicture(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePlayerExitFullScreen(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePlayerMute(params: Map<String, Any>, callback: INativeView.ICallback)
        /**
         * From here the names use the lowercase liveplayer spelling, and overrides must match it
         * exactly.
         */
        fun liveplayerPause(params: Map<String, Any>, callback: INativeView.ICallback)
        fun liveplayerRequestFullScreen(params: Map<String, Any>, callback: INativeView.ICallback)
        fun liveplayerResume(params: Map<String, Any>, callback: INativeView.ICallback)
        fun liveplayerSnapshot(params: Map<String, Any>, callback: INativeView.ICallback)
        fun liveplayerStop(params: Map<String, Any>, callback: INativeView.ICallback)
    }
}
