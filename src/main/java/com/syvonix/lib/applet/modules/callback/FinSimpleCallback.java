/*
 * Lets a FinCallback subclass ignore progress, since onProgress has an empty body and drops every
 * report.
 */
package com.syvonix.lib.applet.modules.callback;

import com.syvonix.lib.applet.interfaces.FinCallback;

/**
 * A FinCallback that ignores progress.
 */
public abstract class FinSimpleCallback<T> implements FinCallback<T> {
    @Override
    public void onProgress(int status, String info) {
    }
}
