package app.media;

import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import app.api.check.ApiManager2;
import app.util.CommonUtilsKt;

import com.syvonix.lib.applet.interfaces.ICallback;

import kotlin.jvm.functions.Function0;

import java.io.File;

import org.json.JSONObject;

public class SaveVideoTask implements Function0 {

    private final VideoApi picker;
    private final JSONObject params;
    private final ICallback callback;

    public SaveVideoTask(VideoApi picker,
                         JSONObject params,
                         ICallback callback) {
        this.picker = picker;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public Object invoke() {
        if (params == null || CommonUtilsKt.isJsonEmpty(params)) {
            callback.onFail();
            return null;
        }
        String filePath = params.optString("filePath");
        if (TextUtils.isEmpty(filePath)) {
            callback.onFail();
            return null;
        }
        if (!filePath.startsWith("finfile://")) {
            callback.onFail();
            return null;
        }
        // host must be an ApiManager2; the reference is resolved to a local file, which must
        // exist.
        File sourceFile = ((ApiManager2) picker.host).config.getLocalFile(picker.activity, filePath);
        if (!sourceFile.exists()) {
            callback.onFail();
            return null;
        }
        // 判断文件的 mimeType
        String mimeType = CommonUtilsKt.getMimeType(picker.activity, Uri.fromFile(sourceFile));
        // Only a MIME type starting with video/ passes, so an image or an unrecognised type fails.
        if (TextUtils.isEmpty(mimeType) || !mimeType.startsWith("video/")) {
            // 文件类型不合法
            callback.onFail();
            return null;
        }
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!root.exists()) {
            //noinspection ResultOfMethodCallIgnored
            root.mkdirs();
        }

        String suffix = CommonUtilsKt.getFileSuffix(filePath);
        // The saved name is the current time in milliseconds followed by whatever suffix
        // getFileSuffix takes from filePath, so the source file's own name is not reused.
        String fileName = System.currentTimeMillis() + suffix;

        boolean success = CommonUtilsKt.saveFileToGallery(picker.activity, sourceFile, root, fileName, mimeType);
        if (success) {
            callback.onSuccess(null);
        } else {
            callback.onFail();
        }
        return null;
    }
}
