package app.api.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.FinCallback;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

import app.api.check.ApiManager2;
import app.api.check.ApiTag;
import app.chat.PageView;
import app.image.ImageLoader;
import app.image.LoadCallback;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class ShareAppMessageApi extends BaseApi {

    /**
     * Must be a FinAppHomeActivity, because invoke casts it to read app info and the current page.
     */
    public Context context;
    public ApiTag environment;

    public ShareAppMessageApi(Context context, ApiTag environment) {
        super(context);
        this.context = context;
        this.environment = environment;
    }

    @Override
    public String[] apis() {
        return new String[]{"shareAppMessage"};
    }

    @Override
    public void invoke(String event, JSONObject json, ICallback callback) {
        if ("shareAppMessage".equals(event)) {
            FinAppTrace.d("a.b.a.a.a.k.j", String.format("invoke event:%s", event));
            // A null or empty parameter object fails at once.
            if (json == null || json.length() == 0) {
                callback.onFail();
                return;
            }

            // With isCheck true the request ends in onCancel, and neither an image nor the host is
            // touched.
            if (json.optBoolean("isCheck")) {
                callback.onCancel();
                return;
            }

            FinAppInfo appInfo = ((FinAppHomeActivity) context).getMFinAppInfo();
            FinAppHomeActivity activity = (FinAppHomeActivity) context;

            String imageUrl = json.optString("imageUrl");
            // For a network URL the host gets the URL inside the params and a null bitmap; nothing
            // is downloaded here.
            if (URLUtil.isNetworkUrl(imageUrl)) {
                sendShareClick(activity, appInfo, json, null, callback);
            } else {
                FinCallback<Bitmap> myCallback = new ShareImageCallback(this, activity, appInfo, json, callback);

                PageView pageView = activity.getCurrentPage();
                // The page snapshot is taken up front as the fallback share image for every later
                // branch, including an empty imageUrl.
                Bitmap defaultImage = pageView == null ? null : pageView.captureSnapshot(false);

                if (TextUtils.isEmpty(imageUrl)) {
                    if (defaultImage == null) {
                        myCallback.onError(-1, "");
                    } else {
                        myCallback.onSuccess(defaultImage);
                    }
                } else if (URLUtil.isNetworkUrl(imageUrl)) {
                    ImageLoader.Companion.with(activity).load(imageUrl, (LoadCallback) new ShareImageLoadCallback(this, defaultImage, myCallback));
                } else if (imageUrl.startsWith("finfile://")) {
                    String path = ((ApiManager2) environment).config.getFinFileAbsolutePath(activity, imageUrl);
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    if (bitmap == null) {
                        bitmap = defaultImage;
                    }
                    if (bitmap == null) {
                        myCallback.onError(-1, "");
                    } else {
                        myCallback.onSuccess(bitmap);
                    }
                } else {
                    // Any other value is relative to the source folder. A leading slash is dropped
                    // so "/img/a.png" is read as the source path plus "img/a.png".
                    if (imageUrl.startsWith("/")) {
                        imageUrl = imageUrl.substring(1);
                    }
                    String path = ((ApiManager2) environment).config.getMiniAppSourcePath(activity);
                    // A path that resolves outside the source folder is not read and falls back to
                    // the snapshot.
                    Bitmap bitmap = isWithinFolder(path, imageUrl) ? BitmapFactory.decodeFile(path + imageUrl) : null;
                    if (bitmap == null) {
                        bitmap = defaultImage;
                    }
                    if (bitmap == null) {
                        myCallback.onError(-1, "");
                    } else {
                        myCallback.onSuccess(bitmap);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Canonicalises both paths so ".." and links are resolved before comparing. The separator
     * added to the base stops "/src" from matching "/src2/x". For example, "/data/src/" plus
     * "../a.png" resolves to "/data/a.png" and returns false. An IOException also returns false.
     */
    private static boolean isWithinFolder(String base, String relative) {
        try {
            String basePath = new File(base).getCanonicalFile().getPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            String targetPath = new File(base + relative).getCanonicalFile().getPath();
            return targetPath.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Instance form, used when imageUrl is a network URL and no bitmap is loaded.
     */
    public final void sendShareClick(FinAppHomeActivity activity, FinAppInfo appInfo, JSONObject params, Bitmap bitmap, ICallback callback) {
        ((ApiManager2) environment).activity.invokeAidlServerApi("shareAppMessage", new ShareAppMessageAction(this, appInfo, params, callback, bitmap, activity));
    }

    /**
     * Static form, used by ShareImageCallback once the bitmap is ready. It builds the same
     * ShareAppMessageAction as sendShareClick.
     */
    public static void dispatchShareClick(ShareAppMessageApi api, FinAppHomeActivity activity, FinAppInfo appInfo, JSONObject params, Bitmap bitmap, ICallback callback) {
        ((ApiManager2) api.environment).activity.invokeAidlServerApi("shareAppMessage", new ShareAppMessageAction(api, appInfo, params, callback, bitmap, activity));
    }
}
