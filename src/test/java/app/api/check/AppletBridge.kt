package app.api.check

import android.os.Looper
import android.webkit.WebView
import app.api.AppletHome
import app.api.AppletHome.jsCore
import app.api.AppletHome.serviceWebView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * Opens the applet screen through AppletHome with the store's domain lists in the app info, and plays the applet's
 * service on its JS bridge: calls the service web view's JsInterface.invokeHandler and keeps every script the bridge
 * runs in the service web view (callbacks and subscribeHandler events), waiting for answers from other threads.
 */
class AppletBridge(serviceDomains: JSONObject = JSONObject()) {
    val activity: FinAppHomeActivity
    private val webView: WebView
    private val scripts = mutableListOf<String>()
    private var lastScript: String? = null
    private var nextId = 1

    init {
        // The domains are nested under customData.appRuntimeDomain.service of the finStoreApp
        // entry.
        val storeApp = JSONObject().put("customData", JSONObject().put("appRuntimeDomain", JSONObject().put("service", serviceDomains)))
        activity = AppletHome.launch(finStoreApp = storeApp.toString())
        webView = activity.serviceWebView()
        runTasks()
    }

    fun sync(event: String, params: JSONObject = JSONObject()): JSONObject = JSONObject(webView.jsCore().invokeHandler(event, params.toString(), "0"))

    fun call(event: String, params: JSONObject = JSONObject()): JSONObject = result(start(event, params))

    /** Invokes, running what the call posts but not waiting for the answer; result(id) waits for it. */
    fun start(event: String, params: JSONObject = JSONObject()): Int {
        // Ids start at 1 and only grow, so each call's callback is told apart. 0 stays with sync.
        val id = nextId++
        webView.jsCore().invokeHandler(event, params.toString(), id.toString())
        runTasks()
        return id
    }

    fun result(id: Int): JSONObject {
        val prefix = "javascript:ServiceJSBridge.invokeCallbackHandler($id,"
        return JSONObject(await { it.startsWith(prefix) }.removePrefix(prefix).removeSuffix(")"))
    }

    /** The params of the service events of this name so far, waiting for the first [count]. */
    fun events(name: String, count: Int = 1): List<JSONObject> {
        val prefix = "javascript:ServiceJSBridge.subscribeHandler('$name',"
        await { scripts.count { s -> s.startsWith(prefix) } >= count }
        // The text is cut at the last comma, so only the params before the script's final argument
        // are parsed.
        return scripts.filter { it.startsWith(prefix) }.map { JSONObject(it.removePrefix(prefix).substringBeforeLast(",")) }
    }

    private fun await(match: (String) -> Boolean): String {
        // After ten seconds it fails and lists every script seen, so a missing answer cannot hang
        // the test.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            scripts.firstOrNull(match)?.let { return it }
            // It sleeps only when the looper had nothing to run, leaving other threads time to
            // post their answers.
            if (!runTasks()) Thread.sleep(5)
        }
        throw AssertionError("no such script; ran: $scripts")
    }

    /** Runs the main looper's due tasks one at a time, keeping each script the bridge ran. */
    private fun runTasks(): Boolean {
        val looper = shadowOf(Looper.getMainLooper())
        var ran = false
        // Tasks run one at a time because the web view keeps only its last script. Recording after
        // each task keeps scripts a later task would overwrite.
        while (!looper.isIdle) {
            looper.runOneTask()
            ran = true
            record()
        }
        return ran
    }

    private fun record() {
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The check is by identity, so equal text from a new evaluation is still kept as a new
        // script.
        if (script != null && script !== lastScript) {
            lastScript = script
            scripts.add(script)
        }
    }
}
