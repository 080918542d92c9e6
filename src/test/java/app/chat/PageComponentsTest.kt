/*
 * Robolectric tests of an applet page's components, driven by the invoke names the page's script
 * sends to PageLayout. setUp swaps in a host callback that registers an echo web API, and it binds
 * the main-process services before building the applet screen from the same intent extras the main
 * process uses. It then sets the global FinAppState config and builds a PageView whose current
 * page every test works on. invoke runs the handler, idles the main looper and returns the last
 * script the page's web view evaluated, which is where answers and typing events land. tearDown
 * restores the global callback.
 */
package app.chat

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import app.api.AppletHome.jsCore
import app.api.check.WebApisManager
import app.applet.load.FinAppState
import app.cover.CoverView
import app.cover.CoverView2
import app.page.view.htmlweb.JsInterface
import com.google.gson.Gson
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.remote.ExtensionWebApiService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The components of an applet page (covers, native input, text area, the web-view component), driven by the
 * invoke calls the page's script makes (PageLayout.onInvoke); answers go back to the page's web view.
 */
@RunWith(RobolectricTestRunner::class)
class PageComponentsTest {
    private lateinit var page: PageLayout
    /**
     * The original global callback is kept so tearDown can put it back after setUp replaces it.
     */
    private val hostCallback = FinAppProcessClient.callback

    /** A web API the host registers for the applet's web-view pages. */
    private val echoApi = object : BaseApi(null) {
        // The single event name this API serves.
        override fun apis() = arrayOf("echo")

        override fun invoke(event: String, param: JSONObject, callback: ICallback) {
            // Replies with the param's text under got; the bridge adds errMsg "echo:ok", as the
            // web-view test expects.
            callback.onSuccess(JSONObject().put("got", param.optString("text")))
        }
    }

    @Before
    fun setUp() {
        FinAppProcessClient.callback = object : FinAppProcessClient.Callback {
            override fun getRegisterExtensionApis(activity: Activity): List<IApi> = emptyList()
            // The echo API is registered only as a web-view extension, so H5 pages inside the page
            // can reach it.
            override fun getRegisterExtensionWebApis(activity: Activity): List<IApi> = listOf(echoApi)
        }
        val app = RuntimeEnvironment.getApplication()
        // the main process's services the applet screen and its API managers bind to
        val aidl = Intent().setPackage(app.packageName).setAction("${app.packageName}.action.APP_AIDL_SERVER")
        // Binding the AIDL action now hands back the service's binder, so the screen's bindService
        // succeeds inside the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(aidl,
            ComponentName(app, FinAppAIDLService::class.java), Robolectric.setupService(FinAppAIDLService::class.java).onBind(aidl))
        val webApis = Intent(app, ExtensionWebApiService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(webApis,
            webApis.component, Robolectric.setupService(ExtensionWebApiService::class.java).onBind(webApis))

        // the applet screen as the main process starts it (FinAppAidlRouter.startApplet)
        val intent = Intent(app, FinAppHomeActivity.AppHome0::class.java)
            .putExtra("finAppConfig", Gson().toJson(FinAppConfig.Builder().build()))
            .putExtra("finAppInfo", Gson().toJson(FinAppInfo().apply {
                appId = "a1"
                appType = "release"
                // the store's data for the applet: its web-view pages may come from example.com
                info = mapOf("finStoreApp" to
                    """{"appId":"a1","customData":{"appRuntimeDomain":{"business":{"domains":["https://example.com"]}}}}""")
            }))
            .putExtra("sessionId", "s1")
        // setup runs the activity through create, start and resume.
        val activity = Robolectric.buildActivity(FinAppHomeActivity.AppHome0::class.java, intent).setup().get()
        // the applet's config, as AppLoadManager.initApplet leaves it
        val appConfig = AppConfig("a1", "store", "1.0.0")
        // Set globally before the PageView is built, since code outside the page reads the config
        // from FinAppState.
        FinAppState.appConfig = appConfig
        val pageView = PageView(activity, "pages/index/index", appConfig,
            WebApisManager(activity, activity.mAppLoadManager, appConfig), null, activity.mAppLoadManager, null)
        // All tests act on this PageLayout.
        page = pageView.currentPage
    }

    @After
    fun tearDown() {
        FinAppProcessClient.callback = hostCallback
    }

    /** The page's script calls an invoke name; returns the last script run in the page's web view. */
    private fun invoke(name: String, params: String, callbackId: String = "1"): String? {
        // The default callback id of "1" is why the expected answers begin with "(1,".
        page.pageWebView.jsCore().invokeHandler(name, params, callbackId)
        // Answers are posted to the main looper, so idling makes them evaluated before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        // Only the newest script is returned; it is null if the web view has evaluated nothing.
        return shadowOf(page.pageWebView).lastEvaluatedJavascript
    }

    /**
     * Rounds dp to the nearest pixel: at density 2, px(10) is 20.5 truncated to 20; at density
     * 1.5, 15.5 gives 15.
     */
    private fun px(dp: Int) = (dp * page.resources.displayMetrics.density + 0.5f).toInt()

    @Test
    fun textCoverShowsAtItsPositionUpdatesAndGoes() {
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(1,{\"errMsg\":\"insertTextView:ok\"})",
            invoke("insertTextView", """{"viewId":"c1","position":{"left":10,"top":20,"width":100,"height":30},"label":{"content":"Hello"}}"""))
        // Covers are tagged with their viewId, which is how they are found and later removed.
        val cover = page.findViewWithTag<CoverView2>("c1")
        val lp = cover.layoutParams as FrameLayout.LayoutParams
        // The page sends the position in dp, and the cover's margins and size are the converted
        // pixel values.
        assertEquals(listOf(px(10), px(20), px(100), px(30)), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
        // The label is expected to be the cover's one TextView child.
        fun text() = (0 until cover.childCount).map { cover.getChildAt(it) }.filterIsInstance<TextView>().single().text.toString()
        assertEquals("Hello", text())

        invoke("updateTextView", """{"viewId":"c1","label":{"content":"Bye"}}""")
        assertEquals("Bye", text())

        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(1,{\"errMsg\":\"removeTextView:ok\"})",
            invoke("removeTextView", """{"viewId":"c1"}"""))
        // After removal no view carries the tag any more.
        assertNull(page.findViewWithTag<View>("c1"))
    }

    @Test
    fun imageCoverShowsAtItsPosition() {
        // An empty url still inserts the cover at its position.
        invoke("insertImageView", """{"viewId":"i1","position":{"left":5,"top":6,"width":40,"height":40},"url":""}""")
        val cover = page.findViewWithTag<CoverView>("i1")
        val lp = cover.layoutParams as FrameLayout.LayoutParams
        assertEquals(listOf(px(5), px(6)), listOf(lp.leftMargin, lp.topMargin))
    }

    @Test
    fun coverCallsWithBadParamsFail() {
        // Empty params, an unknown viewId and an unknown parentId each fail under their own event
        // name.
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(1,{\"errMsg\":\"insertTextView:fail\"})",
            invoke("insertTextView", ""))
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(1,{\"errMsg\":\"updateTextView:fail\"})",
            invoke("updateTextView", """{"viewId":"none"}"""))
        assertEquals("javascript:FinChatJSBridge.invokeCallbackHandler(1,{\"errMsg\":\"insertTextView:fail\"})",
            invoke("insertTextView", """{"viewId":"c2","parentId":"none"}"""))
    }

    @Test
    fun showKeyboardShowsNativeInputAndTypingReachesThePage() {
        val answer = invoke("showKeyboard", """{"defaultValue":"a","type":"text","confirmType":"done"}""")!!
        // The answer's JSON carries the inputId that later updates and typing events must match.
        val inputId = JSONObject(answer.substringAfter("(1,").dropLast(1)).getLong("inputId")
        val input = findEditText()
        assertEquals("a", input.text.toString())

        // Typing sends a setKeyboardValue event carrying the inputId and the whole value, not just
        // the added character.
        input.append("b")
        val event = shadowOf(page.pageWebView).lastEvaluatedJavascript
        assertTrue(event, event.startsWith("javascript:FinChatJSBridge.subscribeHandler('custom_event_setKeyboardValue',"))
        // The event's JSON follows the quoted event name and its comma, and the closing
        // parenthesis is dropped.
        val value = JSONObject(event.substringAfter("',").dropLast(1))
        assertEquals(inputId, value.getLong("inputId"))
        assertEquals("ab", value.getString("value"))

        // updates for another input are dropped
        invoke("updateInput", """{"inputId":${inputId + 1},"value":"x"}""")
        assertEquals("ab", input.text.toString())
        // Only an update carrying this input's id replaces its text.
        invoke("updateInput", """{"inputId":$inputId,"value":"xyz"}""")
        assertEquals("xyz", input.text.toString())

        // a default value longer than maxLength is cut
        invoke("showKeyboard", """{"defaultValue":"abcdef","cursor":6,"maxLength":3,"type":"text","confirmType":"done"}""")
        // "abcdef" with maxLength 3 leaves "abc"; findEditText demands exactly one attached
        // EditText, so the earlier input must be gone or reused.
        assertEquals("abc", findEditText().text.toString())
    }

    @Test
    fun textAreaShowsAndTypingReachesThePage() {
        // With maxLength -1 the value grows to three characters below without being cut.
        invoke("textarea_showKeyboard", """{"maxLength":-1,"style":{"width":200,"height":60,"left":0,"top":0,"fontFamily":"",
            "fontSize":14,"fontWeight":"normal","color":"#000000","backgroundColor":"#ffffff","marginBottom":0,"textAlign":"left"},
            "data":"","placeholder":"","placeholderStyle":{"fontSize":14,"fontWeight":"normal","color":"#999999"},"adjustPosition":true,
            "holdKeyboard":false,"disableDefaultPadding":false,"fixed":false,"showConfirmBar":true,"autoHeight":false,
            "defaultValue":"x","cursor":1}""")
        val area = findEditText()
        assertEquals("x", area.text.toString())
        // the first change also reports the line count, each change the value
        area.append("y")
        // The line-count event comes with the first change, before the value event is checked.
        assertTrue(shadowOf(page.pageWebView).lastEvaluatedJavascript.contains("'custom_event_onTextareaLineChange'"))
        area.append("z")
        val event = shadowOf(page.pageWebView).lastEvaluatedJavascript
        assertTrue(event, event.contains("'custom_event_setKeyboardValue'") && event.contains("\"value\":\"xyz\""))
    }

    @Test
    fun textAreaCutsADefaultValueLongerThanMaxLength() {
        invoke("textarea_showKeyboard", """{"maxLength":2,"style":{"width":200,"height":60,"left":0,"top":0,"fontFamily":"",
            "fontSize":14,"fontWeight":"normal","color":"#000000","backgroundColor":"#ffffff","marginBottom":0,"textAlign":"left"},
            "data":"","placeholder":"","placeholderStyle":{"fontSize":14,"fontWeight":"normal","color":"#999999"},"adjustPosition":true,
            "holdKeyboard":false,"disableDefaultPadding":false,"fixed":false,"showConfirmBar":true,"autoHeight":false,
            "defaultValue":"xyz","cursor":3,"selectionStart":-1,"selectionEnd":-1}""")
        // "xyz" with maxLength 2 is cut to "xy".
        assertEquals("xy", findEditText().text.toString())
    }

    private fun findEditText(): EditText {
        val found = ArrayList<EditText>()
        fun walk(v: View) {
            // EditTexts that have been detached are skipped, so only the visible input counts.
            if (v is EditText && v.parent != null) found.add(v)
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(page)
        // single throws if no EditText or more than one is attached, which fails the test.
        return found.single()
    }

    @Test
    fun webViewComponentLoadsSrcAndItsCallsReachWebApisManager() {
        // example.com is in the applet's business domains from setUp, so the src loads as given.
        invoke("insertHTMLWebView", """{"src":"https://example.com/h5.html"}""")
        val webView = page.htmlWebLayout.webView
        assertEquals(View.VISIBLE, page.htmlWebLayout.visibility)
        assertEquals("https://example.com/h5.html", shadowOf(webView).lastLoadedUrl)

        // the H5 page calls the bridge as its script would
        val js = shadowOf(webView).getJavascriptInterface(FinWebView.JS_INTERFACE_NAME) as JsInterface
        // Callback id "5" is the id the answer's callback script carries.
        js.webInvokeHandler("echo", "{\"text\":\"hi\"}", "5")
        shadowOf(Looper.getMainLooper()).idle()
        // The host API's result is answered with errMsg appended, through the web view that made
        // the call.
        assertEquals("javascript:FinChatJSBridge.webInvokeCallbackHandler(5,{\"got\":\"hi\",\"errMsg\":\"echo:ok\"})",
            shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun webViewSrcOutsideTheAppletsDomainsLoadsTheIllegalDomainPage() {
        invoke("insertHTMLWebView", """{"src":"https://other.org/h5.html"}""")
        // other.org is not among the applet's domains, so the bundled illegal-domain page with
        // type=0 is loaded in its place.
        assertEquals("file:///android_asset/web/illegal_domain.html?type=0", shadowOf(page.htmlWebLayout.webView).lastLoadedUrl)
    }
}
