/*
 * Handles three script calls by event name: choosing a video from a bottom sheet of sources,
 * opening a video in the media viewer, and saving a video after a storage permission check. A
 * chosen video comes back through onActivityResult, which resolves its file and hands it to
 * assembleResult on a single background thread. assembleResult copies the video into the temp
 * folder, writes a quarter-size PNG cover and reads the duration and frame size. It then posts the
 * JSON result and a page reload back through HANDLER.
 */
package app.media;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.MenuItem;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.FileInfo;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity;
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData;
import com.syvonix.lib.applet.modules.permission.PermissionKt;

import app.api.check.ApiManager;
import app.api.check.ApiTag;
import app.chat.PageView;
import app.task.MD5Utils;
import app.util.CommonUtilsKt;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class VideoApi extends BaseApi {

    public Activity activity;
    public ContentResolver contentResolver;
    /**
     * One retriever serves every assembleResult call. Tasks from onActivityResult run one at a
     * time on the single-thread executor, so they never use it at once.
     */
    public MediaMetadataRetriever retriever;
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    public ApiTag host;
    /**
     * Read by the request code 2 path of onActivityResult and not assigned in this class, so it
     * must be set before that result arrives or the call fails.
     */
    public FileInfo selectedFile;

    public VideoApi(Activity activity, ApiTag host) {
        super(activity);
        this.activity = activity;
        this.contentResolver = activity.getContentResolver();
        this.host = host;
        this.retriever = new MediaMetadataRetriever();
    }

    @Override
    public String[] apis() {
        return new String[] {"chooseVideo", "previewVideo", "saveVideoToPhotosAlbum"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {
        FinAppTrace.d("VideoModule", "invoke event=" + event + " param=" + param);

        if ("chooseVideo".equals(event)) {
            // A null or empty parameter object, a missing "sourceType" array or an empty one each
            // end in onFail before any sheet appears.
            if (param == null || CommonUtilsKt.isJsonEmpty(param)) {
                callback.onFail();
                return;
            }

            JSONArray sources = param.optJSONArray("sourceType");
            if (sources == null) {
                callback.onFail();
                return;
            }

            int size = sources.length();
            if (size < 1) {
                callback.onFail();
                return;
            }

            List<MenuItem> items = new ArrayList<>();
            // Only "album" and "camera" add entries, each with its array index as id, and the
            // cancel entry takes the array length. For ["album","camera"] the ids are 0, 1 and 2;
            // for ["camera"] they are 0 and 1.
            for (int i = 0; i < size; i++) {
                String src = sources.optString(i);
                if ("album".equals(src)) {
                    items.add(new BottomSheetMenuItem(getContext(), i, activity.getString(R.string.fin_applet_album), null));
                } else if ("camera".equals(src)) {
                    items.add(new BottomSheetMenuItem(getContext(), i, activity.getString(R.string.fin_applet_camera), null));
                }
            }
            items.add(new BottomSheetMenuItem(getContext(), size, activity.getString(R.string.fin_applet_cancel), null));

            BottomSheet.Builder builder = new BottomSheet.Builder(getContext());
            builder.setMenuItems(items).setListener(new MediaSheetListener(this, callback, event, param)).show();
        } else if ("previewVideo".equals(event)) {
            if (param == null || CommonUtilsKt.isJsonEmpty(param)) {
                callback.onFail();
                return;
            }

            String url = param.optString("url", "");
            if (TextUtils.isEmpty(url)) {
                FinAppTrace.w("VideoModule", "urls is null");
                callback.onFail();
                return;
            }

            boolean autoplay = param.optBoolean("autoplay", false);

            if (url.startsWith("finfile://")) {
                if (url.startsWith("finfile://usr/")) {
                    url = ((ApiManager)host).config.getUserDataFileAbsolutePath(activity, url);
                } else if (url.startsWith("finfile://")) {
                    url = ((ApiManager)host).config.getFinFileAbsolutePath(activity, url);
                }

                if (!new File(url).exists()) {
                    FinAppTrace.d("VideoModule", "The url(" + url + ") is not exists.");
                    callback.onFail();
                    return;
                }
            }

            ArrayList<MediaViewerData> sources = new ArrayList<>();
            sources.add(new MediaViewerData(2, url));

            MediaViewerActivity.Companion.start(activity, sources, 0, null, ((ApiManager)host).config.getMiniAppStorePath(activity));
            // Success is reported, with a null result, as soon as the viewer activity is started.
            callback.onSuccess(null);
        } else if ("saveVideoToPhotosAlbum".equals(event)) {
            // The save itself and both denial outcomes are handed to checkPermissions as task
            // objects, so this branch reports nothing directly.
            String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            PermissionKt.checkPermissions(activity, permissions, new SaveVideoTask(this, param, callback), null, new UnauthorizedHandler(this, callback, event), new DisableAuthorizedHandler(this, callback, event));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
        // Any non-OK result reports onCancel, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel();
            return;
        }

        if (requestCode == 1) {
            if (data == null) {
                callback.onFail();
                return;
            }

            Uri uri;
            ClipData clipData = data.getClipData();
            // A single pick arrives through getData. A result with several items is read through
            // ClipData, and only its first non-null item is used.
            if (clipData == null) {
                uri = data.getData();
            } else {
                int size = clipData.getItemCount();
                if (size < 1) {
                    callback.onFail();
                    return;
                }
                ClipData.Item item = null;
                for (int i = 0; i < size; i++) {
                    item = clipData.getItemAt(i);
                    if (item != null) {
                        break;
                    }
                }
                if (item == null) {
                    callback.onFail();
                    return;
                }
                uri = item.getUri();
            }
            String path = CommonUtilsKt.getFilePathFromUri(activity, uri);
            // A null URI or an empty resolved path ends in onFail before any background work
            // starts.
            if (uri == null || TextUtils.isEmpty(path)) {
                callback.onFail();
                return;
            }
            FileInfo fileInfo = new FileInfo(uri, path);
            // The copy, frame grab and file writes run on the executor, off the calling thread;
            // assembleResult sends results back through HANDLER.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    assembleResult(fileInfo, callback);
                }
            });
        } else if (requestCode == 2) {
            if (selectedFile == null) {
                callback.onFail();
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    assembleResult(selectedFile, callback);
                }
            });
        }
    }

    /**
     * Runs on the executor thread. Any exception from reading, copying, decoding or building the
     * JSON becomes onFail, and the page is reloaded in both outcomes.
     */
    public final void assembleResult(FileInfo file, final ICallback callback) {
        Uri uri = file.getUri();
        final String path = file.getPath();

        if (uri == null || TextUtils.isEmpty(path)) {
            callback.onFail();
            return;
        }

        // The cast expects the constructor's activity to be a FinAppHomeActivity. page may be
        // null, and each use below checks for that.
        final FinAppHomeActivity homeActivity = (FinAppHomeActivity) activity;
        final PageView page = homeActivity.getCurrentPage();

        // Shows a loading state on the current page from the UI thread while the work below
        // continues on this thread.
        HANDLER.post(new Runnable() {
            @Override
            public void run() {
                JsonObject popToast = new JsonObject();
                popToast.addProperty("title", "加载中");
                popToast.addProperty("image", "loading");
                if (page != null) {
                    page.setPageState(true, popToast.toString());
                }
            }
        });

        try {
            retriever.setDataSource(activity, uri);

            // Hashing "chooseVideo_" plus the source path gives a fixed name per source, so
            // choosing the same file again overwrites the same temp video and cover. The video
            // keeps its own suffix; the cover always ends in .png.
            String md5 = MD5Utils.getMD5String("chooseVideo_" + path);
            String videoTempName = "tmp_" + md5 + CommonUtilsKt.getFileSuffix(path);
            String tempPath = ((ApiManager)host).config.getMiniAppTempPath(activity);
            File videoFile = new File(tempPath, videoTempName);
            String videoTempURL;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                InputStream input = contentResolver.openInputStream(uri);
                if (!CommonUtilsKt.copyStreamToFile(input, videoFile.getAbsolutePath())) {
                    videoTempURL = "file:" + path;
                } else {
                    videoTempURL = "finfile://" + videoTempName;
                }
            } else {
                if (!CommonUtilsKt.copyFile(path, videoFile.getAbsolutePath())) {
                    videoTempURL = "file:" + path;
                } else {
                    videoTempURL = "finfile://" + videoTempName;
                }
            }

            // Width and height come from this full-size frame, and the cover is a quarter in each
            // dimension: a 1920×1080 frame gives a 480×270 thumbnail.
            Bitmap bitmap = retriever.getFrameAtTime(-1);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap thumb = Bitmap.createScaledBitmap(bitmap, width / 4, height / 4, false);
            String thumbTempName = "tmp_" + md5 + ".png";
            File thumbFile = new File(tempPath, thumbTempName);

            CommonUtilsKt.saveBitmapToFile(thumbFile, thumb, Bitmap.CompressFormat.PNG, 50);

            String thumbTempURL = "finfile://" + thumbTempName;
            final JSONObject result = new JSONObject();
            result.put("tempFilePath", videoTempURL);
            result.put("coverImagePath", thumbTempURL);
            // The duration metadata is a millisecond string. If it is missing, parseInt throws,
            // which lands in the catch below.
            result.put("duration", Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            result.put("size", CommonUtilsKt.getFileLength(videoFile.getAbsolutePath()));
            result.put("width", width);
            result.put("height", height);
            // The callback and the page reload run together on the UI thread once the result is
            // built; the failure path below does the same with onFail.
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                    if (page != null) {
                        page.reloadCurrentPage();
                    }
                }
            });

        } catch (Exception e) {
            FinAppTrace.e("VideoModule", "chooseVideo assemble result exception!");
            HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFail();
                    if (page != null) {
                        page.reloadCurrentPage();
                    }
                }
            });
        }
    }
}
