/*
 * Robolectric tests of the path from an H5 page inside the web-view component to the applet's web
 * APIs. Each test launches the applet home through AppletHome and builds an HtmlWebLayout wired to
 * the activity's webApisManager. It calls webInvokeHandler on the JS interface the web view
 * registered, runs the queued work, and reads the answer back out of the last script the web view
 * evaluated. Together the tests cover storage and getEnv through invokeMiniProgramAPI, an unknown
 * API name, a URL outside the applet's business domains, and navigateTo opening a second page.
 */
package app.api.inner

import app.api.AppletHome
import app.api.AppletHome.serviceStart
import app.page.view.htmlweb.FinPageWebView
import app.page.view.htmlweb.HtmlWebLayout
import app.page.view.htmlweb.JsInterface
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.webview.FinWebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WebApisTest {

    /** The page's web-view component as PageLayout builds it. */
    private fun FinAppHomeActivity.webViewComponent(): HtmlWebLayout =
        HtmlWebLayout(this, mAppConfig, mAppLoadManager.webApisManager, FinPageWebView(this), object : HtmlWebLayout.HtmlWebLayoutCallback {})

    /** Calls a web api from the H5 page through the JS interface and returns the answer the page gets. */
    private fun HtmlWebLayout.call(event: String, params: JSONObject, id: Int): JSONObject {
        (shadowOf(webView).getJavascriptInterface(FinWebView.JS_INTERFACE_NAME) as JsInterface)
            .webInvokeHandler(event, params.toString(), id.toString())
        // The answer comes back through queued work, so idling is what makes the callback script
        // get evaluated before it is read.
        AppletHome.idle()
        val js = shadowOf(webView).lastEvaluatedJavascript
        // The answer is the JSON between this prefix and the last ')'; for id 1 a script ending in
        // webInvokeCallbackHandler(1,{"errMsg":"x"}) gives {"errMsg":"x"}. Only the last evaluated
        // script is read, so the answer must be the newest script.
        val prefix = "webInvokeCallbackHandler($id,"
        return JSONObject(js.substring(js.indexOf(prefix) + prefix.length, js.lastIndexOf(')')))
    }

    @Test
    fun invokeMiniProgramApiStoresAndReadsStorage() {
        val layout = AppletHome.launch().webViewComponent()
        val set = JSONObject().put("name", "setStorage").put("arg", JSONObject().put("key", "k").put("data", "v1"))
        // setStorage runs wrapped inside invokeMiniProgramAPI, and the reply's errMsg carries the
        // outer name, not setStorage.
        assertEquals("invokeMiniProgramAPI:ok", layout.call("invokeMiniProgramAPI", set, 1).getString("errMsg"))
        val get = JSONObject().put("name", "getStorage").put("arg", JSONObject().put("key", "k"))
        // A fresh id of 2 makes the prefix match this answer rather than the one from the set
        // call.
        assertEquals("v1", layout.call("invokeMiniProgramAPI", get, 2).getString("data"))
    }

    @Test
    fun invokeMiniProgramApiGetEnvAndUnknownName() {
        val layout = AppletHome.launch().webViewComponent()
        assertTrue(layout.call("invokeMiniProgramAPI", JSONObject().put("name", "getEnv"), 1).getBoolean("miniprogram"))
        // A name the wrapper does not know fails under the outer event name.
        assertEquals("invokeMiniProgramAPI:fail",
            layout.call("invokeMiniProgramAPI", JSONObject().put("name", "noSuchApi"), 2).getString("errMsg"))
    }

    @Test
    fun blockedDomainOpensTheIllegalDomainPageWhoseParamsComeBack() {
        val activity = AppletHome.launch(finStoreApp =
            """{"appId":"app1","customData":{"appRuntimeDomain":{"business":{"domains":["https://example.com"]}}}}""")
        val layout = activity.webViewComponent()
        // The host blocked.example is not in that list, so the load is redirected.
        layout.loadUrl("https://blocked.example/a")
        val page = shadowOf(layout.webView).lastLoadedUrl
        assertEquals("file:///android_asset/web/illegal_domain.html?type=0", page)
        val html = activity.assets.open("web/illegal_domain.html").bufferedReader().readText()
        // The bundled page asks for its details through the same bridge, under the name called
        // below.
        assertTrue(html.contains("FinJSCore.webInvokeHandler(\"getNonBusinessDomainHtmlParams\""))

        // Called here as the page's script would call it; the answer gives the applet's name and
        // the URL that was blocked.
        val params = layout.call("getNonBusinessDomainHtmlParams", JSONObject(), 1)
        assertEquals("Demo", params.getString("appName"))
        assertEquals("https://blocked.example/a", params.getString("url"))
    }

    @Test
    fun invokeMiniProgramApiNavigateToOpensThePage() {
        val activity = AppletHome.launch()
        // Started first so the applet has its running service and first page, which the count of 2
        // below builds on.
        activity.serviceStart()
        val navigate = JSONObject().put("name", "navigateTo").put("arg", JSONObject().put("url", "/pages/detail?id=1"))
        assertEquals("invokeMiniProgramAPI:ok", activity.webViewComponent().call("invokeMiniProgramAPI", navigate, 1).getString("errMsg"))
        assertEquals(2, activity.mPageManager!!.pageCount())
        // The route gets .html appended and keeps its query after it, so only the start of the
        // path is compared.
        assertTrue(activity.currentPage!!.pagePath.startsWith("pages/detail.html"))
    }
}
