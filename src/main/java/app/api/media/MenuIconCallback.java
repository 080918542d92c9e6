/*
 * Receives the icon bitmap chosen by MenuButtonListApi and either forwards the menu click with it
 * or reports failure. On error it shows a failure toast and calls onFail, both posted to the UI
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

public class MenuIconCallback implements FinCallback {
    public final MenuButtonListApi api;
    public final FinAppHomeActivity activity;
    public final FinAppInfo appInfo;
    public final JSONObject params;
    public final ICallback callback;

    public MenuIconCallback(MenuButtonListApi api, FinAppHomeActivity activity, FinAppInfo appInfo, JSONObject params, ICallback callback) {
        this.api = api;
        this.activity = activity;
        this.appInfo = appInfo;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void onProgress(int i, String s) {

    }

    @Override
    public void onError(int i, String s) {
        // The toast and the failure callback run on the UI thread, which showing a toast needs.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUtilsKt.toast(activity, "获取图片信息失败");
                callback.onFail();
            }
        });
    }

    @Override
    public void onSuccess(Object o) {
        Bitmap bitmap = (Bitmap) o;
        // The value is cast to Bitmap and handed to the static dispatch helper, which starts the
        // AIDL call.
        MenuButtonListApi.dispatchMenuItemClick(api, activity, appInfo, params, bitmap, callback);
    }
}
