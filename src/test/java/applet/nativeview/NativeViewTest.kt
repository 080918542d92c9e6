/*
 * Registers EchoView for type "echo", launches an applet screen and drives showNativeView and
 * invokeNativeViewTask from the page's bridge. Each answer is read from the last JavaScript the
 * page's web view evaluated. The same task is then asked through the service's bridge with invoke.
 * tearDown unregisters the type after every test, so later tests do not see it.
 */
package applet.nativeview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.api.AppletHome
import app.api.AppletHome.invoke
import app.api.AppletHome.jsCore
import app.api.AppletHome.serviceStart
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A native view the host registers (FinAppClient.nativeViewManager) is shown on the applet's page and runs the
 * page's tasks.
 */
@RunWith(RobolectricTestRunner::class)
class NativeViewTest {

    /** The host's view: shows the page's text and answers a task with it in upper case. */
    class EchoView : INativeView {
        /**
         * Reads "text" from the show call's params. The cast throws if text is missing or not a
         * string.
         */
        override fun onCreateView(context: Context, params: ShowNativeViewParams, channel: INativeView.EventChannel): View =
            TextView(context).apply { text = params.params?.get("text") as String }

        override fun onUpdateView(context: Context, params: ShowNativeViewParams, nativeView: View) = Unit

        override fun onDestroyView(context: Context, viewId: String, nativeView: View) = Unit

        /**
         * Answers from the view's own text, so the answer follows what onCreateView showed:
         * "hello" gives {"echo":"HELLO"}.
         */
        override fun onInvokeNativeViewTask(context: Context, params: InvokeNativeViewTaskParams, nativeView: View, callback: INativeView.ICallback) =
            callback.onSuccess(mapOf("echo" to (nativeView as TextView).text.toString().uppercase()))
    }

    @After
    fun tearDown() = FinAppClient.nativeViewManager.unregisterNativeView("echo")

    @Test
    fun hostViewIsShownAndAnswersTasks() {
        FinAppClient.nativeViewManager.registerNativeView("echo", EchoView::class.java)
        val activity = AppletHome.launch()
        activity.serviceStart()
        val page = activity.currentPage!!.currentPageCore
        // Each event runs the handler with callback id "1", drains pending work and returns the
        // last evaluated script, which holds that id's callback.
        fun pageEvent(name: String, params: JSONObject): String? {
            page.pageWebView.jsCore().invokeHandler(name, params.toString(), "1")
            AppletHome.idle()
            return shadowOf(page.pageWebView).lastEvaluatedJavascript
        }

        // The show callback returns the nativeViewId and carries no errMsg, while the task's
        // answer below has one added.
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(1,{\"nativeViewId\":\"n1\"})",
            pageEvent("showNativeView", JSONObject().put("id", "e").put("type", "echo").put("nativeViewId", "n1")
                .put("params", JSONObject().put("text", "hello"))
                .put("style", JSONObject().put("width", 100).put("height", 40).put("left", 0).put("top", 0))))
        // The view is found by its tag n1 on the page's web view; the host's TextView is its first
        // child.
        assertEquals("hello", (page.pageWebView.findViewWithTag<ViewGroup>("n1").getChildAt(0) as TextView).text.toString())

        // data is empty, so the echo depends only on the text shown earlier.
        val task = JSONObject().put("type", "echo").put("eventName", "shout").put("nativeViewId", "n1").put("data", JSONObject())
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(1,{\"echo\":\"HELLO\",\"errMsg\":\"invokeNativeViewTask:ok\"})",
            pageEvent("invokeNativeViewTask", task))
        // the applet's service asks the same through its bridge
        assertEquals("HELLO", activity.invoke("invokeNativeViewTask", task)!!.getString("echo"))
    }
}
