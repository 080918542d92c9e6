/*
 * Receives the host's answer to a menu click over AIDL. Success, failure and cancel all just bring
 * the mini app's activity task back to the front. The mini app's own callback was already settled
 * by MenuItemClickAction, so none of these branches touch it.
 */
package app.api.media;

import app.aidl.router.ApiCallback;

public class MenuItemCallback extends ApiCallback.AidlCallbackStub {
    public final MenuItemClickAction action;

    public MenuItemCallback(MenuItemClickAction action) {
        this.action = action;
    }

    @Override
    public void onFailure(int code, String msg) {
        bringHomeToFront();
    }

    public final void bringHomeToFront() {
        action.activity.moveTaskToFront();
    }

    @Override
    public void onSuccess(String msg) {
        bringHomeToFront();
    }

    @Override
    public void onCancel() {
        bringHomeToFront();
    }
}
