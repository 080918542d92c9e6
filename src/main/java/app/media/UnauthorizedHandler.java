/*
 * Adapts the unauthorized report to a one-argument Kotlin function that takes the array of missing
 * permissions.
 */
package app.media;

import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.interfaces.ICallback;

import kotlin.jvm.functions.Function1;

public class UnauthorizedHandler implements Function1 {

    private final ICallback callback;
    private final String apiName;

    public UnauthorizedHandler(VideoApi VideoApi, ICallback callback,  String apiName) {
        this.callback = callback;
        this.apiName = apiName;
    }

    @Override
    public Object invoke(Object o) {
        // The argument must be a String[]; an object of any other type throws ClassCastException
        // here.
        String[] noPermissions = (String[]) o;
        // 未授权引起的错误
        CallbackHandlerKt.unauthorized(callback, apiName, noPermissions);
        return null;
    }

}
