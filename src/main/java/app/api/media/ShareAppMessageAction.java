/*
 * Packs the app identity fields and the share params into one JSON string, then calls the host's
 * shareAppMessage with the bitmap and a ShareResultCallback for the host's later answer. The mini
 * app's callback succeeds as soon as that remote call returns without error. It fails when the
 * JSON cannot be built or the remote call throws.
 */
package app.api.media;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

import app.aidl.router.FinAppAidlServer;

import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAppMessageAction implements Function1<FinAppAidlServer, Object> {

    public final FinAppInfo appInfo;
    public final JSONObject params;
    public final ICallback callback;
    public final Bitmap bitmap;
    public final FinAppHomeActivity activity;

    public ShareAppMessageAction(ShareAppMessageApi api, FinAppInfo appInfo, JSONObject params, ICallback callback, Bitmap bitmap, FinAppHomeActivity activity) {
        this.appInfo = appInfo;
        this.params = params;
        this.callback = callback;
        this.bitmap = bitmap;
        this.activity = activity;
    }

    @Override
    public Object invoke(FinAppAidlServer server) {
        try {
            JSONObject json = new JSONObject();
            // If building the JSON fails, the call ends with onFail before the host is contacted.
            try {
                json.put("appTitle", appInfo.getAppTitle());
                json.put("appAvatar", appInfo.getAppAvatar());
                json.put("appId", appInfo.getAppId());
                json.put("appType", appInfo.getAppType());
                json.put("userId", appInfo.getUserId());
                json.put("cryptInfo", appInfo.getCryptInfo());
                json.put("params", params);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail();
                return null;
            }
            // The bitmap is null when the share's imageUrl was a network URL; the host then only
            // gets the URL inside params.
            server.shareAppMessage(json.toString(), bitmap, new ShareResultCallback(this));
            // Success does not wait for the host's result, which later goes only to
            // ShareResultCallback.
            callback.onSuccess(null);
        } catch (RemoteException e) {
            e.printStackTrace();
            callback.onFail();
        }
        return null;
    }
}
