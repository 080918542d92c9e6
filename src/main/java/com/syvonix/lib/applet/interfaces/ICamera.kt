/*
 * Declares the hooks a host implements to provide a native camera view. onCreateCamera builds the
 * View and receives a Callback for reporting init, stop, errors and scanned codes. Update, destroy
 * and onCreateEventHandler are later handed a View together with the params or camera id. The
 * EventHandler carries camera commands, and each one answers through INativeView.ICallback.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ICamera {

    fun onCreateCamera(
            context: Context,
            cameraParams: CameraParams,
            nsnvParams: ShowNativeViewParams,
            callback: Callback
    ): View

    fun onUpdateCamera(
            context: Context,
            cameraParams: CameraParams,
            nsnvParams: ShowNativeViewParams,
            cameraView: View

    )

    fun onDestroyCamera(context: Context, cameraId: String, cameraView: View)

    /**
     * Builds the command receiver for one camera id and its view.
     */
    fun onCreateEventHandler(
            context: Context,
            cameraId: String,
            cameraView: View
    ): EventHandler

    interface EventHandler {
        fun startCameraRecord(params: Map<String, Any>, callback: INativeView.ICallback)
        fun stopCameraRecord(params: Map<String, Any>, callback: INativeView.ICallback)
        fun takeCameraPhoto(params: Map<String, Any>, callback: INativeView.ICallback)
        fun cameraFrameListenerStart(params: Map<String, Any>, callback: INativeView.ICallback)
        fun cameraFrameListenerStop(params: Map<String, Any>, callback: INativeView.ICallback)
        fun setCameraZoom(params: Map<String, Any>, callback: INativeView.ICallback)
    }

    interface Callback {
        fun onInitDone(data: Map<String, Any>)
        fun onStop()
        fun onError()
        fun onScanCode(data: Map<String, Any>)
    }
}
