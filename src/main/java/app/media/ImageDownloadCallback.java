/*
 * Receives the OkHttp result of an image download, streams the body into a new file in the API's
 * temp directory, and then reports the image's size and file path. A network failure posts onFail
 * through the API's worker handler. For a response, the file is written on the calling thread and
 * the result is always posted through getMainHandler. That posted runnable decodes the bounds and
 * sends either onSuccess or onFail.
 */
package app.media;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import app.util.CommonUtilsKt;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageDownloadCallback implements Callback {

    private final ImageInfoApi api;
    private final ICallback callback;

    public ImageDownloadCallback(ImageInfoApi api, ICallback callback) {
        this.api = api;
        this.callback = callback;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        ImageInfoApi.getWorkerHandler().post(new Runnable() {
            @Override
            public void run() {
                callback.onFail();
            }
        });
    }

    @Override
    public void onResponse(Call call, Response response) {
        InputStream is = null;
        FileOutputStream fos = null;
        String temp = null;
        try {
            // The file is named after the current time in milliseconds and placed in the temp
            // directory that ImageInfoApi creates in its constructor.
            String path = new File(api.tempDir, String.valueOf(System.currentTimeMillis())).getAbsolutePath();
            is = response.body().byteStream();
            if (!response.isSuccessful()) {
                throw new IOException("Unexpected response code " + response.code());
            }
            fos = new FileOutputStream(path);
            byte[] buffer = new byte[4096];
            int len = 0;
            while ((len = is.read(buffer)) >= 0) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
            // Only a fully written file is reported
            temp = path;
        } catch (IOException ignored) {
        } finally {
            CommonUtilsKt.closeQuietly(new Closeable[]{is, fos});
        }
        final String finalTemp = temp;
        ImageInfoApi.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(finalTemp)) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the header is decoded, so no pixel memory is allocated; outWidth and
                    // outHeight come back as -1 if the file cannot be decoded, and those values
                    // are still reported.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(finalTemp, options);

                    JSONObject result = new JSONObject();
                    try {
                        result.put("width", options.outWidth);
                        result.put("height", options.outHeight);
                        result.put("path", finalTemp);
                        callback.onSuccess(result);
                        return;
                    } catch (JSONException e) {
                        FinAppTrace.e("InnerApi", "getImageInfo assemble result exception!");
                    }
                }
                callback.onFail();
            }
        });
    }
}
