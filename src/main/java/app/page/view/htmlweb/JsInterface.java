/*
 * Exposes methods that page JavaScript calls through the WebView and relays them to an IBridge.
 * JavaScript reaches these methods on a WebView thread rather than the main thread, so publish,
 * web publish and web invoke calls are posted to a main-looper Handler and run later.
 * invokeHandler first tries a synchronous answer and only queues a callback-based call when that
 * answer is empty.
 */
package app.page.view.htmlweb;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IBridge;

import org.json.JSONException;

public class JsInterface {
    public IBridge bridge;
    /**
     * Bound to the main looper so every posted bridge call runs on the UI thread in posting order.
     */
    public Handler mainHandler = new Handler(Looper.getMainLooper());

    public JsInterface(IBridge bridge) {
        this.bridge = bridge;
    }

    @JavascriptInterface
    public void publishHandler(final String event, final String params, final String viewIds) {
        FinAppTrace.d("JSInterface", String.format("publishHandler is called! event=%s, params=%s, viewIds=%s", event, params, viewIds) + " mBridgeHandler:" + bridge);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, so clearing bridge after posting drops calls still
                // queued.
                if (bridge != null) {
                    bridge.publish(event, params, viewIds);
                }
            }
        });
    }

    @JavascriptInterface
    public String invokeHandler(final String event, final String params, final String callbackId) throws JSONException {
        FinAppTrace.d("JSInterface", String.format("invokeHandler is called! event=%s, params=%s, callbackId=%s", event, params, callbackId));
        String ret = bridge.invoke(event, params);
        if (TextUtils.isEmpty(ret)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (bridge != null) {
                        bridge.invoke(event, params, callbackId);
                    }
                }
            });

        }
        return ret;
    }

    @JavascriptInterface
    public void webPublishHandler(final String event, final String params, final String viewIds) {
        FinAppTrace.d("JSInterface", String.format("webPublishHandler is called! event=%s, params=%s, viewIds=%s", event, params, viewIds));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bridge != null) {
                    bridge.webPublish(event, params, viewIds);
                }
            }
        });
    }

    @JavascriptInterface
    public void webInvokeHandler(final String event, final String params, final String callbackId) {
        FinAppTrace.d("JSInterface", String.format("webInvokeHandler is called! event=%s, params=%s, callbackId=%s", event, params, callbackId));
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (bridge != null) {
                    bridge.webInvoke(event, params, callbackId);
                }
            }
        });
    }
}
