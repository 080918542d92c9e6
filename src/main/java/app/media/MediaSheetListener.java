/*
 * Handles the choice made in a video-source bottom sheet. The selected item's title is compared
 * with the localized album and camera strings, and any other item does nothing. Each branch first
 * runs a permission check on the picker's activity. When that check succeeds, the branch launches
 * either a document picker for videos (request code 1) or a video capture intent (request code 2).
 * The failure callbacks report through CallbackHandlerKt with the stored callback and API name.
 * Before a capture is launched, its output location is stored in picker.selectedFile, so the
 * picker knows the target file when the result returns.
 */
package app.media;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.MenuItem;

import app.util.CommonUtilsKt;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.model.FileInfo;
import com.syvonix.lib.applet.modules.permission.PermissionKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.io.File;

import org.json.JSONObject;

public class MediaSheetListener implements BottomSheetListener {

    private final ICallback callback;
    private final String apiName;
    private final VideoApi picker;

    /**
     * Call parameters; only the camera branch reads them, for camera and maxDuration.
     */
    private final JSONObject params;

    public MediaSheetListener(VideoApi picker, ICallback callback, String apiName, JSONObject params) {
        this.picker = picker;
        this.callback = callback;
        this.apiName = apiName;
        this.params = params;
    }

    /**
     * Nothing is needed when the sheet appears or is dismissed; all the work happens on selection.
     */
    @Override
    public void onSheetShown(BottomSheet bottomSheet, Object o) {

    }

    @Override
    public void onSheetItemSelected(BottomSheet bottomSheet,
                                    MenuItem item, Object o) {
        // Matching is by the displayed title, so it depends on the current locale's strings for
        // album and camera.
        String title = item.getTitle().toString();
        if (picker.activity.getString(R.string.fin_applet_album)
                .equals(title)) {
            PermissionKt.checkPermissions(
                    picker.activity,
                    new String[]{
                            Manifest.permission.READ_EXTERNAL_STORAGE
                    },
                    //有各个权限 打开视频选择框
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            String[] mimetypes = {"video/*"};

                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                            intent.setType("video/*");
                            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimetypes);

                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                            // Request code 1 tells an album pick apart from a capture, which uses
                            // 2.
                            picker.activity.startActivityForResult(intent, 1);
                            return Unit.INSTANCE;
                        }
                    },
                    null,
                    new Function1<String[], Unit>() {
                        // Receives the permissions that were not granted and reports them for this
                        // API as an unauthorized error.
                        @Override
                        public Unit invoke(String[] noPermissions) {
                            // 未授权引起的错误
                            CallbackHandlerKt.unauthorized(callback, apiName, noPermissions);
                            return Unit.INSTANCE;
                        }
                    },
                    new Function0<Unit>() {
                        // Reports the disable-authorized case for this API instead of opening the
                        // picker.
                        @Override
                        public Unit invoke() {
                            CallbackHandlerKt.disableAuthorized(callback, apiName);
                            return Unit.INSTANCE;
                        }
                    }
            );
        } else if (picker.activity.getString(R.string.fin_applet_camera)
                .equals(title)) {
            // Capture asks for the camera together with read and write storage access, more than
            // the single read permission of the album branch.
            PermissionKt.checkPermissions(
                    picker.activity,
                    new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    },
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            File cameraFile;
                            Uri cameraUri;
                            // On Android 10 (Q) and later, the output is a new MediaStore gallery
                            // entry named <millis>.mp4, and the stored path is derived back from
                            // its content URI.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                String videoName =
                                    System.currentTimeMillis() + ".mp4";
                                cameraUri = CommonUtilsKt.insertVideoToGallery(picker.activity, videoName, "video/mp4");
                                picker.selectedFile = new FileInfo(cameraUri, CommonUtilsKt.getFilePathFromUri(picker.activity, cameraUri));
                            } else {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    String videoName =
                                        System.currentTimeMillis() + ".mp4";

                                    cameraFile = CommonUtilsKt.createCameraFile(videoName);

                                    cameraUri = CommonUtilsKt.getFileUriForProvider(picker.activity, cameraFile);

                                    picker.selectedFile = new FileInfo(cameraUri, cameraFile.getAbsolutePath());
                                } else {
                                    String videoName =
                                        System.currentTimeMillis() + ".mp4";

                                    cameraFile = CommonUtilsKt.createCameraFile(videoName);

                                    cameraUri = Uri.fromFile(cameraFile);

                                    picker.selectedFile = new FileInfo(cameraUri, cameraFile.getAbsolutePath());
                                }
                            }

                            // Defaults are the back camera and a 60-second limit;
                            // EXTRA_DURATION_LIMIT is in seconds, so a maxDuration of 15 asks the
                            // recorder to stop after 15 seconds.
                            String camera = params.optString("camera", "back");
                            int maxDuration = params.optInt("maxDuration", 60);

                            // EXTRA_OUTPUT points the recorder at the URI chosen above, and
                            // EXTRA_VIDEO_QUALITY 0 requests the low-quality setting.
                            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                                .putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration)
                                .putExtra(MediaStore.EXTRA_VIDEO_QUALITY,0);

                            picker.activity.startActivityForResult(intent, 2);
                            return Unit.INSTANCE;
                        }
                    },
                    null,
                    new Function1<String[], Unit>() {
                        @Override
                        public Unit invoke(String[] noPermissions) {
                            // 未授权引起的错误
                            CallbackHandlerKt.unauthorized(callback, apiName, noPermissions);
                            return Unit.INSTANCE;
                        }
                    },
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            CallbackHandlerKt.disableAuthorized(callback, apiName);
                            return Unit.INSTANCE;
                        }
                    }
            );
        }
    }

    @Override
    public void onSheetDismissed(BottomSheet bottomSheet, Object o, int i) {

    }
}
