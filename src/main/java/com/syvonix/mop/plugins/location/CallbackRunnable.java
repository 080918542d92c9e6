/*
 * Wraps a Kotlin no-argument function as a Runnable so it can be posted to an Android Handler.
 */
package com.syvonix.mop.plugins.location;

import kotlin.jvm.functions.Function0;

final class CallbackRunnable implements Runnable {
    private final Function0 action;

    public final void run() {
        this.action.invoke();
    }

    CallbackRunnable(Function0 action) {
        super();
        this.action = action;
    }
}
