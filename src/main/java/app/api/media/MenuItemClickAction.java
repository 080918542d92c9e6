/*
 * Carries everything one menu click needs, captured when MenuButtonListApi or MenuIconCallback
 * creates it, and runs once invokeAidlServerApi supplies the AIDL server. The mini app's callback
 * is settled here. The host's later answer goes to MenuItemCallback, which only refocuses the
 * activity.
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

/**
 * Runs against the host's AIDL server. It packs the app identity and the raw params into JSON and
 * sends them with the bitmap through onRegisteredMoreMenuItemClicked.
 */
public class MenuItemClickAction implements Function1<FinAppAidlServer, Object> {
    public final FinAppInfo appInfo;
    public final JSONObject params;
    public final ICallback callback;
    public final Bitmap bitmap;
    public final FinAppHomeActivity activity;

    public MenuItemClickAction(MenuButtonListApi api, FinAppInfo appInfo, JSONObject params, ICallback callback, Bitmap bitmap, FinAppHomeActivity activity) {
        this.appInfo = appInfo;
        this.params = params;
        this.callback = callback;
        this.bitmap = bitmap;
        this.activity = activity;
    }

    @Override
    public Object invoke(FinAppAidlServer server) {
        try {
            String appId = appInfo.getAppId();
            // Both become "" when absent. They are sent as separate arguments and also again
            // inside the params object.
            String menuId = params.optString("menuId");
            String path = params.optString("path");

            // If building the JSON fails, the call ends with onFail before the host is contacted.
            JSONObject json = new JSONObject();
            try {
                json.put("appTitle", appInfo.getAppTitle());
                json.put("appAvatar", appInfo.getAppAvatar());
                json.put("appId", appId);
                json.put("appType", appInfo.getAppType());
                json.put("userId", appInfo.getUserId());
                json.put("cryptInfo", appInfo.getCryptInfo());
                json.put("params", params);
            } catch (JSONException e) {
                e.printStackTrace();
                callback.onFail();
                return null;
            }
            // Success is reported as soon as the remote call returns without a RemoteException,
            // without waiting for the host's result.
            server.onRegisteredMoreMenuItemClicked(appId, path, menuId, json.toString(), bitmap, new MenuItemCallback(this));
            callback.onSuccess(null);
        } catch (RemoteException e) {
            e.printStackTrace();
            callback.onFail();
        }
        // Every path returns null; the outcome is delivered only through the callback.
        return null;
    }
}
