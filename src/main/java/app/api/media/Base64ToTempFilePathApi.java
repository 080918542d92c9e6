package app.api.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;

import app.api.check.ApiManager2;
import app.api.check.ApiTag;
import app.util.CommonUtilsKt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class Base64ToTempFilePathApi extends BaseApi {


    /**
     * The caller must pass an ApiManager2, because invoke casts this to reach the temp folder
     * config.
     */
    public ApiTag environment;

    public Base64ToTempFilePathApi(Context context, ApiTag environment) {
        super(context);
        this.environment = environment;
    }

    @Override
    public String[] apis() {
        return new String[]{"base64ToTempFilePath"};
    }

    @Override
    public void invoke(String s, JSONObject jsonObject, ICallback iCallback) {
        // optString gives "" when base64Data is missing, which decodes to an empty file that
        // BitmapFactory cannot read, so the call fails.
        String base64Data = jsonObject.optString("base64Data");

        String miniAppTempPath = ((ApiManager2) environment).config.getMiniAppTempPath(getContext());

        String fileName = "tmp_";
        String md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(base64Data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(array.length * 2);
            // Hex-encodes the 16 digest bytes into 32 characters. Each byte is masked to 0..255
            // and zero-padded, so byte -1 becomes "ff" and byte 10 becomes "0a".
            for (byte b : array) {
                int v = b & 0xff;
                if (v < 16) {
                    sb.append("0");
                }
                sb.append(Integer.toHexString(v));
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        fileName = fileName + md5 + ".png";

        File outFile = new File(miniAppTempPath, fileName);

        try {
            // Malformed base64 makes decode throw IllegalArgumentException, which the catch below
            // turns into onFail.
            byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
            // If the file already exists, createNewFile leaves it alone, and FileOutputStream then
            // truncates it before writing.
            outFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(outFile);
            fos.write(data);
            fos.close();

            // 尝试加载图片
            Bitmap bitmap = BitmapFactory.decodeFile(outFile.getAbsolutePath());
            if (bitmap == null) {
                iCallback.onFail();
            } else {
                // 进行裁剪操作
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                if (w == 0 || h == 0) {
                    iCallback.onFail();
                } else {
                    // Crop origin: negative x or y is clamped to 0. Width and height default to
                    // the rest of the image, so a 100x80 image with x=30 and no width gets width
                    // 70.
                    int x = jsonObject.optInt("x", 0);
                    int y = jsonObject.optInt("y", 0);
                    x = Math.max(x, 0);
                    y = Math.max(y, 0);
                    w = jsonObject.optInt("width", w - x);
                    h = jsonObject.optInt("height", h - y);
                    // A width or height of zero or less skips cropping and keeps the whole bitmap.
                    // A rectangle past the image bounds makes createBitmap throw
                    // IllegalArgumentException, which leads to onFail.
                    w = Math.max(w, 0);
                    h = Math.max(h, 0);
                    if (w > 0 && h > 0) {
                        bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
                    }
                    if (bitmap == null) {
                        iCallback.onFail();
                    } else {
                        // 进行缩放操作
                        w = bitmap.getWidth();
                        h = bitmap.getHeight();
                        if (w == 0 || h == 0) {
                            iCallback.onFail();
                        } else {
                            // destWidth and destHeight default to 0. Scaling runs only when both
                            // are positive, with filtering. Otherwise the cropped size is kept.
                            int destWidth = jsonObject.optInt("destWidth");
                            int destHeight = jsonObject.optInt("destHeight");
                            destWidth = Math.max(destWidth, 0);
                            destHeight = Math.max(destHeight, 0);
                            if (destWidth > 0 && destHeight > 0) {
                                bitmap = Bitmap.createScaledBitmap(bitmap, destWidth, destHeight, true);
                            }

                            // Replaces the raw decoded bytes in outFile with the edited bitmap
                            // encoded as PNG.
                            CommonUtilsKt.saveBitmapToFile(outFile, bitmap, Bitmap.CompressFormat.PNG, 100);

                            JSONObject results = new JSONObject();
                            results.put("errMsg", "base64ToTempFilePath:ok");
                            results.put("tempFilePath", String.format("%s%s", "finfile://", fileName));
                            iCallback.onSuccess(results);
                        }
                    }
                }
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            iCallback.onFail();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
