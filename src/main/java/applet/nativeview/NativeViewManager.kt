/*
 * Hosts native views inside a shared FrameLayout for page requests that arrive as JSON strings,
 * each naming a nativeViewId. showNativeView builds a sized container, creates the INativeView for
 * the type and stores both under the id. updateNativeView, invokeNativeViewTask and hideNativeView
 * find them again through the two maps, so they only act after a show with the same id. Results go
 * back through pageCore.invokeCallbackHandler, and events from a view go through
 * pageCore.subscribeHandler.
 */
package applet.nativeview

import android.view.View
import android.widget.FrameLayout
import app.chat.PageLayout
import app.chat.component.media.CameraNativeView
import app.chat.component.media.LivePlayerNativeView
import app.chat.component.media.LivePusherNativeView
import app.util.dipToPx
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.HideNativeViewParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.google.gson.JsonObject
import org.json.JSONObject

class NativeViewManager(private val activity: FinAppHomeActivity, private val pageCore: PageLayout, private val nativeLayout: FrameLayout) {
    // Built-in native view types; other types are looked up in the activity's registered native views
    private val viewClassNames = mapOf(
            "live-player" to LivePlayerNativeView::class.java.name,
            "live-pusher" to LivePusherNativeView::class.java.name,
            "camera" to CameraNativeView::class.java.name
    )
    /**
     * Container per nativeViewId; it holds at most one child, the view's root, at index 0, which
     * is why the other methods read getChildAt(0).
     */
    private val layoutsByNativeViewId = mutableMapOf<String, FrameLayout>()
    /**
     * Has an entry only when showNativeView resolved a class; a container without one is still
     * tracked above, and update, invoke and hide then skip the view's hooks.
     */
    private val nativeViewsById = mutableMapOf<String, INativeView>()

    fun hideNativeView(params: String, callbackId: String) {
        FinAppTrace.d("NativeView", "hideNativeView $params, $callbackId")
        // A Gson parse failure ends the call with no callback for callbackId; the other methods
        // here behave the same way.
        val nativeViewParams = try {
            gSon.fromJson(params, HideNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }
        // An unknown id sends no callback. Otherwise onDestroyView runs first, then both map
        // entries and the container are removed, and the page gets {"nativeViewId": id}.
        layoutsByNativeViewId[nativeViewParams.nativeViewId]?.let { nativeViewLayout ->
            nativeViewsById[nativeViewParams.nativeViewId]?.let {
                nativeViewLayout.getChildAt(0)?.let { child ->
                    it.onDestroyView(activity, nativeViewParams.nativeViewId, child)
                }
                nativeViewsById.remove(nativeViewParams.nativeViewId)
            }

            layoutsByNativeViewId.remove(nativeViewParams.nativeViewId)
            nativeLayout.removeView(nativeViewLayout)

            val cbParams = JsonObject().apply { addProperty("nativeViewId", nativeViewParams.nativeViewId) }.toString()
            pageCore.invokeCallbackHandler(callbackId, cbParams)
        }
    }

    fun invokeNativeViewTask(params: String, callbackId: String) {
        FinAppTrace.d("NativeView", "invokeNativeViewTask $params, $callbackId")
        val nativeViewParams = try {
            gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            return
        }
        layoutsByNativeViewId[nativeViewParams.nativeViewId]?.let { nativeViewLayout ->
            nativeViewsById[nativeViewParams.nativeViewId]?.let {
                nativeViewLayout.getChildAt(0)?.let { child ->
                    it.onInvokeNativeViewTask(activity, nativeViewParams, child, object : INativeView.ICallback {
                        override fun onFail(data: Map<String, Any>) {
                            // The copy lets errMsg be added, replacing any errMsg the view
                            // supplied; for example onFail(mapOf("code" to 2)) sends
                            // {"code":2,"errMsg":"invokeNativeViewTask:fail"}.
                            val map = data.toMutableMap()
                            map["errMsg"] = "invokeNativeViewTask:fail"
                            pageCore.invokeCallbackHandler(callbackId, gSon.toJson(map))
                        }

                        override fun onSuccess(data: Map<String, Any>) {
                            val map = data.toMutableMap()
                            map["errMsg"] = "invokeNativeViewTask:ok"
                            pageCore.invokeCallbackHandler(callbackId, gSon.toJson(map))
                        }
                    })
                }
            }
        }
    }

    fun showNativeView(params: String, callbackId: String) {
        FinAppTrace.d("NativeView", "showNativeView $params, $callbackId")
        val nativeViewParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }

        val nativeViewLayout = FrameLayout(activity)

        // style, width and height are dereferenced with !!, so a request lacking any of them
        // throws; top and left default to 0. Width 100 with no top gives width dipToPx(100f) and
        // topMargin 0.
        nativeViewLayout.layoutParams = nativeViewParams.style!!.let { style ->
            FrameLayout.LayoutParams(activity.dipToPx(style.width!!.toFloat()),
                    activity.dipToPx(style.height!!.toFloat())).apply {
                topMargin = activity.dipToPx(style.top?.toFloat() ?: 0f)
                leftMargin = activity.dipToPx(style.left?.toFloat() ?: 0f)
            }
        }
        nativeViewLayout.tag = nativeViewParams.nativeViewId

        nativeLayout.visibility = View.VISIBLE

        // Built-in types take precedence over the activity's registered map; a type found in
        // neither leaves className null.
        val className = viewClassNames[nativeViewParams.type]
                ?: activity.registerNativeViews?.get(nativeViewParams.type)
        // Without a class, the container is still added, stored and acknowledged, but stays empty.
        if (!className.isNullOrEmpty()) {
            // Reflection needs a no-argument constructor and an INativeView implementation, or
            // this throws.
            val view = Class.forName(className).newInstance() as INativeView
            nativeViewsById[nativeViewParams.nativeViewId] = view
            // Events the view sends are wrapped with this view's id and delivered to the page as
            // custom_event_onNativeViewTask.
            val child = view.onCreateView(activity, nativeViewParams, object : INativeView.EventChannel {
                override fun send(eventName: String, detail: Map<String, Any>) {
                    val params = NativeViewEvent(eventName, nativeViewParams.nativeViewId, detail)
                    pageCore.subscribeHandler("custom_event_onNativeViewTask", gSon.toJson(params))
                }
            })
            nativeViewLayout.addView(child, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }

        nativeLayout.addView(nativeViewLayout)
        layoutsByNativeViewId[nativeViewParams.nativeViewId] = nativeViewLayout

        val cbParams = JsonObject().apply { addProperty("nativeViewId", nativeViewParams.nativeViewId) }.toString()
        pageCore.invokeCallbackHandler(callbackId, cbParams)
    }

    fun updateNativeView(params: String, callbackId: String) {
        FinAppTrace.d("NativeView", "updateNativeView $params, $callbackId")
        val nativeViewParams = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            return
        }

        // Every style field is optional here: only non-null ones overwrite the current params, so
        // a style with just width 120 changes the width and keeps height and margins. The cast
        // holds for containers made by showNativeView.
        layoutsByNativeViewId[nativeViewParams.nativeViewId]?.let { nativeViewLayout ->
            nativeViewParams.style?.let { style ->
                val layoutParams = nativeViewLayout.layoutParams as FrameLayout.LayoutParams
                style.width?.let { layoutParams.width = activity.dipToPx(it.toFloat()) }
                style.height?.let { layoutParams.height = activity.dipToPx(it.toFloat()) }
                style.top?.let { layoutParams.topMargin = activity.dipToPx(it.toFloat()) }
                style.left?.let { layoutParams.leftMargin = activity.dipToPx(it.toFloat()) }
                // Needed so the in-place changes to the params take effect.
                nativeViewLayout.requestLayout()
            }

            // onUpdateView runs after resizing and before the page is acknowledged; an unknown id
            // gets no callback.
            nativeViewsById[nativeViewParams.nativeViewId]?.let {
                nativeViewLayout.getChildAt(0)?.let { child ->
                    it.onUpdateView(activity, nativeViewParams, child)
                }
            }

            val cbParams = JsonObject().apply { addProperty("nativeViewId", nativeViewParams.nativeViewId) }.toString()
            pageCore.invokeCallbackHandler(callbackId, cbParams)
        }
    }

    // Passes native view task results on to an ICallback as JSON objects
    class CallbackAdapter(private val callback: ICallback) : INativeView.ICallback {
        /**
         * Data passes through as is, without the errMsg that the callbackId overload adds.
         */
        override fun onSuccess(data: Map<String, Any>) {
            callback.onSuccess(JSONObject(data))
        }

        override fun onFail(data: Map<String, Any>) {
            callback.onFail(JSONObject(data))
        }
    }

    /**
     * Same lookup as the callbackId overload, but results go straight to callback through
     * CallbackAdapter and nothing reaches pageCore; an unknown id or empty container means
     * callback is never called.
     */
    fun invokeNativeViewTask(params: String, callback: ICallback) {
        FinAppTrace.d("NativeView", "invokeNativeViewTask $params")
        val nativeViewParams = try {
            gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            return
        }

        layoutsByNativeViewId[nativeViewParams.nativeViewId]?.let { nativeViewLayout ->
            nativeViewsById[nativeViewParams.nativeViewId]?.let {
                nativeViewLayout.getChildAt(0)?.let { child ->
                    it.onInvokeNativeViewTask(activity, nativeViewParams, child, CallbackAdapter(callback))
                }
            }
        }
    }
}
