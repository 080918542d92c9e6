/*
 * Logs each value returned by an evaluated script; the client passed to the constructor is not
 * kept.
 */
package app.page.view.htmlweb;

import android.webkit.ValueCallback;

import app.log.Logger;

public class JsResultCallback implements ValueCallback {

    public JsResultCallback(FinHTMLWebViewClient finHTMLWebViewClient) {
    }

    @Override
    public void onReceiveValue(Object value) {
        Logger.log("onReceiveValue : ", (String) value, "FinHTMLWebViewClient");
    }
}
