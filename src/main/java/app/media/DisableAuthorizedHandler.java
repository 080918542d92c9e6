package app.media;

import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.interfaces.ICallback;

import kotlin.jvm.functions.Function0;

public class DisableAuthorizedHandler implements Function0 {

    private final ICallback callback;
    private final String callbackId;

    public DisableAuthorizedHandler(VideoApi VideoApi, ICallback callback, String callbackId) {
        this.callback = callback;
        this.callbackId = callbackId;
    }

    @Override
    public Object invoke() {
        CallbackHandlerKt.disableAuthorized(callback, callbackId);
        return null;
    }

}
