/*
 * Declares how an operation reports its outcome, either success with a JSON payload or failure or
 * cancellation with or without one, plus hooks for starting activities, optionally for a result.
 */
package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

public interface ICallback {
    void onSuccess(JSONObject data);

    void onFail(JSONObject data);

    void onFail();

    void onCancel(JSONObject data);

    void onCancel();

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);
}
