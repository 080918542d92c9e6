/*
 * Wraps the legacy android.hardware.Camera for scanning. openCamera opens the requested camera or
 * else the first back-facing one, sets the supported preview size nearest the screen's pixel count
 * and attaches the surface. After startPreview, each requestPreviewFrame call sends one frame to a
 * handler, and stopPreview or closeCamera ends this. The framing rectangle comes from the screen
 * size, either as a default centred square or from setFramingSize, which is stored until the
 * camera opens. All methods except buildLuminanceSource are synchronized, so the camera and its
 * flags change under the instance lock.
 */
package app.sdk.core.impl.scancode.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * The legacy camera of the scan screen: opens it on the preview surface, hands single preview frames
 * to the decode handler and knows the framing rectangle the scanner view draws.
 */
public final class CameraManager {

    /**
     * Pixel bounds for the side of the default framing square.
     */
    private static final int MIN_FRAME_SIZE = 240;
    private static final int MAX_FRAME_SIZE = 1080;

    private final Context context;
    private Camera camera;
    private boolean previewing;
    /**
     * -1 means no camera was chosen, so openCamera looks for a back-facing one.
     */
    private int requestedCameraId = -1;
    /**
     * Framing size asked for while the camera was closed; openCamera applies it.
     */
    private int requestedFramingWidth;
    private int requestedFramingHeight;
    private Rect framingRect;
    /**
     * The preview size the camera reports after setup, sent as the frame width and height.
     */
    private final Point previewSize = new Point();
    /**
     * Read once from the display metrics in the constructor.
     */
    private final Point screenSize = new Point();

    public CameraManager(Context context) {
        this.context = context;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenSize.set(metrics.widthPixels, metrics.heightPixels);
    }

    public synchronized void openCamera(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // If backCameraId finds no camera (-1), the no-argument Camera.open() is tried
            // instead.
            int id = requestedCameraId >= 0 ? requestedCameraId : backCameraId();
            camera = id >= 0 ? Camera.open(id) : Camera.open();
            // The no-argument Camera.open() returns null on devices without a back-facing camera.
            if (camera == null) {
                throw new IOException("Camera.open() failed");
            }
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = bestPreviewSize(parameters.getSupportedPreviewSizes());
            // With no supported sizes listed, the camera keeps its default preview size.
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
            }
            // Read back from the camera, because incoming frames have the size the camera actually
            // uses.
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewSize.set(size.width, size.height);
            if (requestedFramingWidth > 0 && requestedFramingHeight > 0) {
                setFramingSize(requestedFramingWidth, requestedFramingHeight);
            }
        }
        // Runs on every call, even when the camera is already open, so a new surface holder
        // replaces the old one.
        camera.setPreviewDisplay(holder);
    }

    public synchronized void closeCamera() {
        if (camera != null) {
            stopPreview();
            camera.release();
            camera = null;
            // Cleared so the next getFramingRect builds the default square again.
            framingRect = null;
        }
    }

    public synchronized boolean isOpen() {
        return camera != null;
    }

    public synchronized void startPreview() {
        // The previewing flag makes repeated start or stop calls no-ops.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // Clears a pending one-shot callback before stopping, so no frame is delivered after
            // the preview stops.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
    }

    /**
     * The next preview frame is sent to handler as message what, with the width and height as
     * arg1 and arg2 and the bytes as obj.
     */
    public synchronized void requestPreviewFrame(final Handler handler, final int what) {
        if (camera != null && previewing) {
            // A one-shot callback delivers one frame per request, so the caller must ask again for
            // each next frame.
            camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    if (handler != null && data != null) {
                        // Width and height come from previewSize, not from the frame itself.
                        handler.obtainMessage(what, previewSize.x, previewSize.y, data).sendToTarget();
                    }
                }
            });
        }
    }

    /**
     * The centred square the user aims the code at, 5/8 of the shorter screen side.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            // Example: a 1080x1920 screen gives 1080*5/8 = 675, inside 240..1080, left
            // (1080-675)/2 = 202, top (1920-675)/2 = 622, so Rect(202, 622, 877, 1297).
            int side = Math.min(screenSize.x, screenSize.y) * 5 / 8;
            // A 320-pixel short side gives 200, which is raised to 240.
            side = Math.max(MIN_FRAME_SIZE, Math.min(MAX_FRAME_SIZE, side));
            int left = (screenSize.x - side) / 2;
            int top = (screenSize.y - side) / 2;
            framingRect = new Rect(left, top, left + side, top + side);
        }
        return framingRect;
    }

    public synchronized void setFramingSize(int width, int height) {
        // Each side is capped at the screen; for example a width of 2000 on a 1080-wide screen
        // becomes 1080, with left 0.
        if (camera != null) {
            width = Math.min(width, screenSize.x);
            height = Math.min(height, screenSize.y);
            int left = (screenSize.x - width) / 2;
            int top = (screenSize.y - height) / 2;
            framingRect = new Rect(left, top, left + width, top + height);
        } else {
            requestedFramingWidth = width;
            requestedFramingHeight = height;
        }
    }

    public synchronized void setCameraId(int cameraId) {
        requestedCameraId = cameraId;
    }

    /**
     * The whole preview frame as luminance; codes anywhere in view are found.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        return new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
    }

    /**
     * Returns the first back-facing id, else 0 if any camera exists, else -1.
     */
    private static int backCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return id;
            }
        }
        return Camera.getNumberOfCameras() > 0 ? 0 : -1;
    }

    private Camera.Size bestPreviewSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // The size closest in pixel count to the screen.
        long screenPixels = (long) screenSize.x * screenSize.y;
        // The comparison is strict, so on a tie the earlier size in the list is kept; the products
        // are taken as long values.
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs((long) size.width * size.height - screenPixels)
                    < Math.abs((long) best.width * best.height - screenPixels)) {
                best = size;
            }
        }
        return best;
    }
}
