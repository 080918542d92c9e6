/*
 * Receives the share image chosen by ShareAppMessageApi and either starts the share with it or
 * reports failure. On error a failure toast is shown and onFail is called, both posted to the UI
 * thread, so onError may be called from any thread. Progress reports are ignored.
 */
package app.api.media;

import android.graphics.Bitmap;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

import app.util.CommonUtilsKt;

import org.json.JSONObject;

public class ShareImageCallback implements FinCallback {

    public final ShareAppMessageApi api;
    public final FinAppHomeActivity activity;
    public final FinAppInfo appInfo;
    public final JSONObject params;
    public final ICallback callback;

    public ShareImageCallback(ShareAppMessageApi api, FinAppHomeActivity activity, FinAppInfo appInfo, JSONObject params, ICallback callback) {
        this.api = api;
        this.activity = activity;
        this.appInfo = appInfo;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onProgress(int progress, String msg) {

    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        // Showing a toast needs the UI thread, so the toast and the failure callback are posted
        // there together.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUtilsKt.toast(activity, "获取图片信息失败");
                callback.onFail();
            }
        });
    }

    @Override
    public void onSuccess(Object bitmap) {
        // The value is cast to Bitmap and passed to the static dispatch helper, which starts the
        // AIDL share call.
        ShareAppMessageApi.dispatchShareClick(api, activity, appInfo, params, (Bitmap) bitmap, callback);
    }
}
