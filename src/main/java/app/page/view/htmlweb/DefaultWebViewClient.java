/*
 * Reuses FinUIWebViewClient's file interception and event forwarding unchanged, adding no
 * behaviour.
 */
package app.page.view.htmlweb;

import com.syvonix.lib.applet.config.AppConfig;

public class DefaultWebViewClient extends FinUIWebViewClient {

    public DefaultWebViewClient(AppConfig appConfig, PageEventListener listener) {
        super(appConfig, listener);
    }
}
