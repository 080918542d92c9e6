/*
 * Declares the generic hooks for a host-provided native view: creation gets an EventChannel for
 * pushing named events, and task invocation answers through ICallback with success or failure
 * maps.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface INativeView {

    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InstantiationException::class)
    fun onCreateView(context: Context, params: ShowNativeViewParams, channel: EventChannel): View

    fun onUpdateView(context: Context, params: ShowNativeViewParams, nativeView: View)

    fun onDestroyView(context: Context, viewId: String, nativeView: View)

    fun onInvokeNativeViewTask(context: Context, params: InvokeNativeViewTaskParams, nativeView: View, callback: ICallback)

    interface EventChannel {

        fun send(event: String, data: Map<String, Any>)
    }

    interface ICallback {
        fun onSuccess(data: Map<String, Any>)
        fun onFail(data: Map<String, Any>)
    }
}
