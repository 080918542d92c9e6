/*
 * Base for applet apis: it keeps the given Context and gives every IApi lifecycle hook an empty
 * body, so a subclass overrides only the hooks it needs. apis() and invoke remain for subclasses
 * to define.
 */
package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.IApi;

/**
 * Lifecycle methods do nothing unless a subclass overrides them.
 */
public abstract class BaseApi implements IApi {
    /**
     * Static, so one main-looper Handler is shared by every api; work posted to it runs on the UI
     * thread.
     */
    public static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Context context;

    /**
     * The context may be null, as EmptyApi passes; getContext then returns null.
     */
    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }
}
