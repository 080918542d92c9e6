/*
 * Adapts the disable-authorized report to a no-argument Kotlin function: invoking it passes the
 * stored callback and API name to CallbackHandlerKt.disableAuthorized and returns null.
 */
package app.media;

import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.interfaces.ICallback;

import kotlin.jvm.functions.Function0;

public class DisableAuthorizedHandler implements Function0 {

    private final ICallback callback;
    private final String apiName;

    public DisableAuthorizedHandler(VideoApi VideoApi, ICallback callback, String apiName) {
        this.callback = callback;
        this.apiName = apiName;
    }

    @Override
    public Object invoke() {
        CallbackHandlerKt.disableAuthorized(callback, apiName);
        return null;
    }

}
