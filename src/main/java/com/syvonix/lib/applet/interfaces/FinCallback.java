package com.syvonix.lib.applet.interfaces;

public interface FinCallback<T> {
    /**
     * Code sent with an applet's info once the applet is installed.
     */
    int ERROR_APP_INSTALLED = 10000;

    void onSuccess(T result);

    void onError(int code, String error);

    /**
     * Implementers such as FinSimpleCallback ignore this, so a final result must not be carried
     * here.
     */
    void onProgress(int status, String info);
}
