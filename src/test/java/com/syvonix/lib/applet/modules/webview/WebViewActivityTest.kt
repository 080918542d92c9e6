/*
 * Opens WebViewActivity on an H5 URL and calls its JavaScript interface the way page script would.
 * Every test goes through openPage, which starts the screen from a plain activity and returns its
 * FinWebView. A test then dispatches a bridge call, idles the main looper and reads the reply as
 * the last evaluated JavaScript, a webInvokeCallbackHandler call that carries the callback id it
 * was given. Host APIs live in FinAppClient.extensionWebApiManager, which outlives each test, so
 * tearDown removes the echo registration.
 */
package com.syvonix.lib.applet.modules.webview

import android.app.Activity
import android.os.Looper
import app.applet.load.FinAppState
import app.page.view.htmlweb.JsInterface
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.page.view.webview.FinWebView
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {

    /** A host's extension web API: answers "echo" with what it was given. */
    private val echoApi = object : BaseApi(null) {
        // Only "echo" is listed, so this API answers no other event name.
        override fun apis() = arrayOf("echo")

        override fun invoke(event: String, param: JSONObject, callback: ICallback) {
            // Only the result object goes to onSuccess. The reply's "errMsg":"echo:ok" is added
            // after "got" on the way back to the page.
            callback.onSuccess(JSONObject().put("got", param.optString("text")))
        }
    }

    @Before
    fun setUp() {
        // the applet process's state, as FinAppHomeActivity leaves it before the screen is opened
        FinAppState.finAppConfig = FinAppConfig.Builder().build()
    }

    @After
    fun tearDown() {
        FinAppClient.extensionWebApiManager.unregisterApi(echoApi)
    }

    private fun openPage(url: String): FinWebView {
        // started from the applet's screen (the more menu's feedback item)
        val caller = Robolectric.buildActivity(Activity::class.java).setup().get()
        // start only records an intent on caller. The next lines build WebViewActivity from that
        // recorded intent.
        WebViewActivity.start(caller, url, "Title", "default", 1)
        val intent = shadowOf(caller).nextStartedActivity
        val activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        return activity.findViewById<FinAppletWebView>(R.id.finAppletWebView).webView
    }

    /**
     * Fetches the object registered under JS_INTERFACE_NAME, the one page script calls into.
     */
    private fun jsInterface(webView: FinWebView) =
        shadowOf(webView).getJavascriptInterface(FinWebView.JS_INTERFACE_NAME) as JsInterface

    @Test
    fun opensUrlAndAnswersHostWebApi() {
        FinAppClient.extensionWebApiManager.registerApi(echoApi)
        val webView = openPage("https://example.com/h5.html")
        assertEquals("https://example.com/h5.html", shadowOf(webView).lastLoadedUrl)

        // the page calls the bridge as its script would
        jsInterface(webView).webInvokeHandler("echo", "{\"text\":\"hi\"}", "7")
        // Callback id "7" comes back as the first argument of webInvokeCallbackHandler.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(
            "javascript:FinChatJSBridge.webInvokeCallbackHandler(7,{\"got\":\"hi\",\"errMsg\":\"echo:ok\"})",
            shadowOf(webView).lastEvaluatedJavascript
        )
    }

    @Test
    fun initPageIsAnsweredWithWebViewId() {
        val webView = openPage("https://example.com/")
        // initPage is answered with the WebView's hashCode as a bare number, not a JSON object.
        jsInterface(webView).webInvokeHandler("initPage", "{}", "3")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            "javascript:FinChatJSBridge.webInvokeCallbackHandler(3,${webView.hashCode()})",
            shadowOf(webView).lastEvaluatedJavascript
        )
    }

    @Test
    fun unregisteredApiGetsNoAnswer() {
        val webView = openPage("https://example.com/")
        jsInterface(webView).webInvokeHandler("unknownApi", "{}", "4")
        shadowOf(Looper.getMainLooper()).idle()
        // Without a registered API for the name, no script is evaluated at all, so
        // lastEvaluatedJavascript stays null.
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
    }
}
