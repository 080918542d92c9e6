package app.media;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.URLUtil;

import app.api.check.ApiManager2;
import app.api.check.ApiTag;
import okhttp3.Call;
import okhttp3.Request;
import app.task.HttpUtil;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageInfoApi extends BaseApi {

    public String tempDir;
    public ApiTag host;

    /**
     * Ensures a temp directory exists under the app's private files directory and keeps its
     * absolute path as the target for downloads.
     */
    public ImageInfoApi(Context context, ApiTag host) {
        super(context);
        File temp = new File(context.getFilesDir(), "temp");
        if (!temp.exists() || !temp.isDirectory()) {
            temp.mkdirs();
        }
        tempDir = temp.getAbsolutePath();
        this.host = host;
    }

    @Override
    public String[] apis() {
        return new String[]{"getImageInfo"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        String src = param.optString("src");
        // A missing src also fails here, because optString returns an empty string for an absent
        // key.
        if (TextUtils.isEmpty(src)) {
            callback.onFail();
            return;
        }
        if (URLUtil.isNetworkUrl(src)) {
            // Remote image: download it into the temp directory first
            Request.Builder builder = new Request.Builder();
            builder.url(src);
            Request request = builder.build();

            ImageDownloadCallback imageCb = new ImageDownloadCallback(this, callback);
            Call rc = HttpUtil.getClient().newCall(request);
            rc.enqueue(imageCb);

        } else if (src.startsWith("finfile://")) {
            String path = null;
            if (src.startsWith("finfile://usr/")) {
                // host must be an ApiManager2, or this cast throws ClassCastException.
                path = ((ApiManager2) host).config.getUserDataFileAbsolutePath(getContext(), src);
            } else {
                path = ((ApiManager2) host).config.getFinFileAbsolutePath(getContext(), src);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            try {
                JSONObject result = new JSONObject();
                result.put("width", options.outWidth);
                result.put("height", options.outHeight);
                result.put("path", src);
                callback.onSuccess(result);
            } catch (JSONException e) {
                FinAppTrace.e("InnerApi", "getImageInfo assemble result exception!");
                callback.onFail();
            }
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(src, options);

            try {
                JSONObject result = new JSONObject();
                result.put("width", options.outWidth);
                result.put("height", options.outHeight);
                result.put("path", src);
                callback.onSuccess(result);
            } catch (JSONException e) {
                FinAppTrace.e("InnerApi", "getImageInfo assemble result exception!");
                callback.onFail();
            }
        }
    }

    /**
     * Both accessors return the same inherited HANDLER, so the failure and result posts from
     * ImageDownloadCallback go to one handler.
     */
    public static Handler getWorkerHandler() {
        return HANDLER;
    }

    public static Handler getMainHandler() {
        return HANDLER;
    }
}
