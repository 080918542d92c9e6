/*
 * Declares the hooks a host implements to provide a native live pusher view. onCreateLivePusher
 * returns the View and takes a Callback that reports errors, network and state changes, audio
 * volume and background music progress. Update and destroy receive a View, and
 * onCreateEventHandler binds an EventHandler to a pusher id and view. Each command on that handler
 * reports its outcome through INativeView.ICallback.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ILivePusher {

    fun onCreateLivePusher(
            context: Context,
            livePusherParams: LivePusherParams,
            nsnvParams: ShowNativeViewParams,
            callback: Callback
    ): View

    fun onUpdateLivePusher(
            context: Context,
            livePusherParams: LivePusherParams,
            nsnvParams: ShowNativeViewParams,
            livePusherView: View
    )

    fun onDestroyLivePusher(context: Context, livePusherId: String, livePusherView: View)

    fun onCreateEventHandler(
            context: Context,
            livePusherId: String,
            livePusherView: View
    ): EventHandler

    /**
     * onBgmStart and onBgmComplete carry no data, while onBgmProgress passes a map each time it is
     * called.
     */
    interface Callback {
        fun onError(data: Map<String, Any>)
        fun onNetStatus(data: Map<String, Any>)
        fun onStateChange(data: Map<String, Any>)
        fun onAudioVolumeNotify(data: Map<String, Any>)
        fun onBgmStart()
        fun onBgmProgress(data: Map<String, Any>)
        fun onBgmComplete()
    }

    /**
     * Every command takes a free-form map and a reply callback; none returns a value, so results
     * come only through the callback.
     */
    interface EventHandler {
        fun livePusherStart(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherPause(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherStop(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherResume(params: Map<String, Any>, callback: INativeView.ICallback)
        /**
         * Preview start and stop are declared separately from livePusherStart and livePusherStop.
         */
        fun livePusherStartPreview(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherStopPreview(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherSwitchCamera(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherSetMICVolume(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherSetBGMVolume(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherSnapshot(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherToggleTorch(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherPlayBGM(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherPauseBGM(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherResumeBGM(params: Map<String, Any>, callback: INativeView.ICallback)
        fun livePusherStopBGM(params: Map<String, Any>, callback: INativeView.ICallback)
    }


}
