/*
 * Detects screenshots by watching the internal and external image tables of MediaStore and, when
 * the newest image looks like a screenshot, sends an "onUserCaptureScreen" event to the listener's
 * activity. startListen must run on the main thread. It records a start time and registers two
 * observers, and their onChange reads the newest row of the table that changed. handleNewMedia
 * filters that row by age, by size against the cached screen size and by path keywords, then
 * checkCallback drops paths already reported. The screen size and the list of reported paths are
 * static, so every instance shares them; stopListen unregisters both observers and clears the
 * listener.
 */
package app.device.imei;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.WindowManager;

import app.api.device.ScreenShotListenerImpl;

import com.syvonix.lib.applet.client.FinAppTrace;

import java.util.ArrayList;
import java.util.List;

public class ScreenShotListenManager {

    /**
     * Columns read from the newest row: file path, capture time in milliseconds, and pixel width
     * and height.
     */
    public static final String[] projectionColumns = new String[]{
            MediaStore.Images.ImageColumns.DATA,
            MediaStore.Images.ImageColumns.DATE_TAKEN,
            MediaStore.Images.ImageColumns.WIDTH,
            MediaStore.Images.ImageColumns.HEIGHT
    };

    /**
     * Fragments matched against the lower-cased file path; a path containing any one of them
     * counts as a screenshot.
     */
    public static final String[] screenshotKeywords = new String[]{
            "screenshot",
            "screen_shot",
            "screen-shot",
            "screen shot",
            "screencapture",
            "screen_capture",
            "screen-capture",
            "screen capture",
            "screencap",
            "screen_cap",
            "screen-cap",
            "screen cap"
    };

    /**
     * Full display size in pixels, measured once by the first instance and shared by all later
     * ones.
     */
    public static Point screenRealSize;
    /**
     * Paths already reported, shared by all instances and capped by checkCallback.
     */
    public static final List<String> handledPaths = new ArrayList<>();

    public Context context;
    public ScreenShotListener listener;
    /**
     * Rows whose DATE_TAKEN is earlier than this are ignored; stopListen resets it to 0.
     */
    public long startTime;
    public MediaContentObserver internalObserver;
    public MediaContentObserver externalObserver;
    /**
     * Bound to the main looper, so observer callbacks and the media check run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public ScreenShotListenManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("The context must not be null.");
        }
        this.context = context;

        if (screenRealSize == null) {
            try {
                screenRealSize = new Point();
                ((WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(screenRealSize);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (screenRealSize != null) {
                FinAppTrace.d("ScreenShotListenManager", "Screen Real Size: " + screenRealSize.x + " * " + screenRealSize.y);
            }
        }
    }

    /**
     * Stack index 3 is usually the caller of the method that invoked this check, so the exception
     * message names where the off-thread call came from.
     */
    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
            String methodMsg = null;
            if (stacks.length >= 4) {
                methodMsg = stacks[3].toString();
            }
            throw new IllegalStateException("Call the method must be in main thread: " + methodMsg);
        }
    }

    /**
     * Start listen
     */
    public void startListen() {
        checkMainThread();
        // Taken before registering, so images that already exist are never reported.
        startTime = System.currentTimeMillis();
        internalObserver = new MediaContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                handler);
        externalObserver = new MediaContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                handler);
        // From Android Q on, changes to item URIs under each table also fire onChange, not only
        // changes to the table URI itself.
        boolean notifyForDescendants = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
        context.getApplicationContext().getContentResolver()
                .registerContentObserver(MediaStore.Images.Media.INTERNAL_CONTENT_URI,
                        notifyForDescendants, internalObserver);
        context.getApplicationContext().getContentResolver()
                .registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        notifyForDescendants, externalObserver);
    }

    /**
     * Stop listen
     */
    public void stopListen() {
        checkMainThread();
        // Each observer is unregistered on its own; finally nulls the field even if unregistering
        // throws, so a second stopListen skips it.
        if (internalObserver != null) {
            try {
                context.getApplicationContext().getContentResolver()
                        .unregisterContentObserver(internalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                internalObserver = null;
            }
        }
        if (externalObserver != null) {
            try {
                context.getApplicationContext().getContentResolver()
                        .unregisterContentObserver(externalObserver);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                externalObserver = null;
            }
        }
        startTime = 0;
        listener = null;
    }

    /**
     * 媒体内容观察者类
     */
    public class MediaContentObserver extends ContentObserver {
        /**
         * The table this observer watches; onChange rescans the whole table and does not use the
         * URI of the changed item.
         */
        public Uri mediaUri;

        public MediaContentObserver(Uri uri, Handler handler) {
            super(handler);
            mediaUri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Any change, including updates and deletes, triggers a read of the newest row;
            // repeats of the same path are filtered by checkCallback.
            checkLatestMedia(mediaUri);
        }
    }

    public final void checkLatestMedia(Uri mediaUri) {
        Cursor cursor = null;
        try {
            // Sorting by newest DATE_ADDED puts the most recent row first, which is the only row read.
            cursor = context.getContentResolver().query(mediaUri, projectionColumns, null, null, MediaStore.MediaColumns.DATE_ADDED + " desc");
            if (cursor == null) {
                return;
            }

            // An empty table leaves nothing to check.
            if (!cursor.moveToFirst()) {
                return;
            }

            // If the DATA or DATE_TAKEN column is missing, reading it throws, the catch below
            // takes over and nothing is reported.
            int dataIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            int dateIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_TAKEN);
            int widthIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH);
            int heightIdx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT);
            String data = cursor.getString(dataIdx);
            long date = cursor.getLong(dateIdx);
            int width;
            int height;
            // When the table has no width or height column, the size is read from the file header
            // instead.
            if (widthIdx >= 0 && heightIdx >= 0) {
                width = cursor.getInt(widthIdx);
                height = cursor.getInt(heightIdx);
            } else {
                Point size = readImageSize(data);
                width = size.x;
                height = size.y;
            }
            handleNewMedia(data, date, width, height);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the dimensions without decoding pixels; if
     * decoding fails, outWidth and outHeight are -1.
     */
    public final Point readImageSize(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        return new Point(options.outWidth, options.outHeight);
    }

    /**
     * Three checks run in order and only a row that passes all of them counts. Age example:
     * startTime 1000 and date 5000 pass at now 14000 (age 9000 ms) but fail at now 16000 (age
     * 11000 ms).
     */
    public final void handleNewMedia(String data, long date, int width, int height) {
        // Size example with a 1080x2340 screen: 1080x2340 passes, 2340x1080 passes through the
        // rotated check, and 4000x3000 fails both and is not a screenshot.
        boolean shared = false;
        // Skip media taken before listening started or more than 10 seconds ago.
        if (date < startTime || System.currentTimeMillis() - date > 10 * 1000) {
        } else if (screenRealSize != null && !(width <= screenRealSize.x && height <= screenRealSize.y)
                && !(height <= screenRealSize.x && width <= screenRealSize.y)) {
            // Image is larger than the screen in both orientations.
        } else if (!TextUtils.isEmpty(data)) {
            for (String keyWord : screenshotKeywords) {
                // For example, ".../Pictures/Screenshots/Screenshot_1.png" lower-cases to a path
                // containing "screenshot" and matches.
                if (data.toLowerCase().contains(keyWord)) {
                    shared = true;
                    break;
                }
            }
        }

        if (shared) {
            FinAppTrace.d("ScreenShotListenManager", "ScreenShot: path = " + data + "; ts = " + date);
            // With no listener the detection is only logged and no event is sent.
            if (listener == null) {
                FinAppTrace.w("ScreenShotListenManager", "mListener is null.");
            }
            if (listener != null) {
                // The listener must be a ScreenShotListenerImpl, because it is cast to reach its
                // activity; a path reported before sends nothing.
                if (!checkCallback(data)) {
                    ((ScreenShotListenerImpl) listener).screenApi.getActivity()
                            .subscribeHandler("onUserCaptureScreen", "{}", 0, null);
                }
            }
        } else {
            FinAppTrace.w("ScreenShotListenManager", "Media content changed, but not screenshot: path = " +
                    data + "; ts = " + date);
        }
    }

    /**
     * Prevent duplicate callbacks
     */
    private boolean checkCallback(String imagePath) {
        // Linear search; the list never holds more than 20 entries, so this stays cheap.
        if (handledPaths.contains(imagePath)) {
            return true;
        }
        // A full list drops its five oldest entries before adding, so 20 entries become 15 and
        // then 16.
        if (handledPaths.size() >= 20) {
            for (int i = 0; i < 5; i++) {
                handledPaths.remove(0);
            }
        }
        handledPaths.add(imagePath);
        return false;
    }

    /**
     * 截屏事件监听
     */
    public interface ScreenShotListener {
    }
}
