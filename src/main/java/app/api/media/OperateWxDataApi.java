/*
 * Answers operateWXData when data.api_name is webapi_getuserinfo: it asks the host for user info
 * over AIDL and reshapes it into the response; any other api_name fails. Only nickName and
 * avatarUrl come from the host's map. Gender, location, language and the signature fields are
 * fixed values. The reply nests everything under data, with the profile in data.userInfo.
 */
package app.api.media;

import android.content.Context;
import android.os.RemoteException;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;

import app.api.check.ApiTag;
import app.aidl.router.FinAppAidlServer;

import kotlin.jvm.functions.Function1;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.api.check.ApiManager2;

public class OperateWxDataApi extends BaseApi {

    public ApiTag environment;

    public OperateWxDataApi(Context context, ApiTag environment) {
        super(context);
        this.environment = environment;
    }

    @Override
    public String[] apis() {
        return new String[]{"operateWXData"};
    }

    @Override
    public void invoke(String event, JSONObject json, ICallback callback) {
        FinAppTrace.d("g", String.format("invoke event:%s", event));
        try {
            // A missing data object or api_name throws JSONException, which is traced and turned
            // into onFail.
            JSONObject dataObj = json.getJSONObject("data");
            String api_name = dataObj.getString("api_name");
            if ("webapi_getuserinfo".equals(api_name)) {
                ((ApiManager2) environment).activity.invokeAidlServerApi("getUserInfo", new Function1<FinAppAidlServer, Object>() {
                    @Override
                    public Object invoke(FinAppAidlServer innerServer) {
                        try {
                            Map userInfo = innerServer.getUserInfo();
                            // A null map is replaced by an empty one so the lookups below return
                            // null. JSONObject.put with a null value removes the key, so nickName
                            // or avatarUrl is then left out of the reply.
                            if (userInfo == null) {
                                userInfo = new HashMap();
                            }

                            JSONObject res = new JSONObject();

                            JSONObject userInfoJson = new JSONObject();
                            userInfoJson.put("nickName", userInfo.get("nickName"));
                            userInfoJson.put("avatarUrl", userInfo.get("avatarUrl"));
                            userInfoJson.put("gender", "0");
                            userInfoJson.put("city", "");
                            userInfoJson.put("province", "");
                            userInfoJson.put("country", "");
                            userInfoJson.put("language", "zh-CN");

                            JSONObject data = new JSONObject();
                            data.put("userInfo", userInfoJson);
                            data.put("signature", "");
                            data.put("encryptedData", "");
                            data.put("rawData", "");
                            data.put("iv", "");
                            res.put("data", data);
                            // The result shape is
                            // {"data":{"userInfo":{...},"signature":"","encryptedData":"","rawData":"","iv":""}}.
                            callback.onSuccess(res);
                        } catch (RemoteException | JSONException e) {
                            e.printStackTrace();
                            callback.onFail();
                        }
                        return null;
                    }
                });
            } else {
                // Other api names fail at once, without any AIDL call.
                callback.onFail();
            }
        } catch (JSONException e) {
            FinAppTrace.e("g", e);
            callback.onFail();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
