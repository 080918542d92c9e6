/*
 * Bridge endpoint for one page web view. invoke calls are logged and passed on to the listener.
 * publish calls also set the web view's DOM-loaded or view-ready flag for two event names before
 * notifying the listener. callback runs a JavaScript handler inside the web view. The listener is
 * optional and set through its public field; webView must be set through the second constructor
 * before publish or callback is used.
 */
package app.chat;

import app.log.Logger;
import app.page.view.htmlweb.FinPageWebView;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IBridge;

public class BridgeHandler implements IBridge {

    public FinPageWebView webView;
    public BridgeListener listener;

    public BridgeHandler() {
    }

    public BridgeHandler(FinPageWebView webView) {
        this.webView = webView;
    }

    @Override
    public String invoke(String event, String params) {
        FinAppTrace.d("r", "invoke event=" + event + " params=" + params);
        return null;
    }

    @Override
    public void webInvoke(String event, String params, String callbackId) {

    }

    @Override
    public void webCallback(String callbackId, String result) {
    }

    @Override
    public void webPublish(String event, String params, String viewIds) {
    }

    @Override
    public void invoke(String event, String params, String callbackId) {
        Logger.log(new StringBuilder().append("invoke event=").append(event).append(" params=").append(params)
                .append(" callbackId="), callbackId, "a.b.a.a.i.r");

        if (listener != null) {
            listener.onInvoke(webView, event, params, callbackId);
        }
    }

    @Override
    public void publish(String event, String params, String viewIds) {
        FinAppTrace.d("r", "publish event=" + event + " params=" + params + " viewIds=" + viewIds);

        // The flags are set before the listener runs, so listeners already see the updated web
        // view state.
        if ("custom_event_DOMContentLoaded".equals(event)) {
            webView.setDomContentLoaded(true);
        } else if ("custom_event_viewReady".equals(event)) {
            webView.setViewReady(true);
        }

        if (listener != null) {
            listener.onPublish(webView, event, params, viewIds);
        }
    }

    @Override
    public void callback(String callbackId, String result) {
        // callbackId and result are inserted unquoted as JavaScript arguments, so both must
        // already be valid literals; e.g. id 3 and result {"errMsg":"x:ok"} produce
        // invokeCallbackHandler(3,{"errMsg":"x:ok"}).
        webView.loadJavaScript(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result));
    }

    public interface BridgeListener {

        void onInvoke(FinPageWebView webView, String event, String params, String callbackId);

        void onPublish(FinPageWebView webView, String event, String params, String viewIds);
    }
}
