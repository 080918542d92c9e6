package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * An applet api: answers the event names it lists in apis() and follows the host's lifecycle.
 */
public interface IApi {
    /**
     * These are the event names routed to invoke. An empty array, as in EmptyApi, receives none.
     */
    String[] apis();

    void invoke(String event, JSONObject param, ICallback callback);

    void onCreate();

    void onDestroy();

    void onPause();

    void onResume();

    void onNewIntent(Intent intent);

    /**
     * callback answers the call that is still pending on this api.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback);
}
