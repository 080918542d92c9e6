/*
 * Runs the scan loop as a main-thread Handler together with a decode HandlerThread. The
 * constructor merges the hints, starts the thread, starts the preview and requests the first
 * frame, so the camera must already be open. Each frame reaches decodeHandler, whose decode runs
 * ZXing and posts success (result and thumbnail) or failure back here. A failure asks for another
 * frame, and a success goes to activity.handleDecode with no new request. stop() stops the
 * preview, ends the thread and drops results already queued.
 */
package app.sdk.core.impl.scancode.decode;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import app.sdk.core.impl.scancode.camera.CameraManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.syvonix.lib.applet.scancode.ui.activity.ScanCaptureActivity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Runs the scan loop on the main thread: asks the camera for a frame, decodes it on a decode thread
 * and either hands the result to the activity or asks for the next frame.
 */
public final class CaptureHandler extends Handler {

    /**
     * MSG_DECODE goes to decodeHandler; the other two come back to this handler.
     */
    private static final int MSG_DECODE = 1;
    private static final int MSG_DECODE_SUCCEEDED = 2;
    private static final int MSG_DECODE_FAILED = 3;

    private final ScanCaptureActivity activity;
    private final CameraManager cameraManager;
    private final MultiFormatReader reader = new MultiFormatReader();
    private final HandlerThread decodeThread = new HandlerThread("ScanDecode");
    private final Handler decodeHandler;
    /**
     * Set false by stop; checked before each posted result is handled.
     */
    private boolean running = true;

    public CaptureHandler(ScanCaptureActivity activity, Collection<BarcodeFormat> decodeFormats,
                          Map<DecodeHintType, ?> baseHints, String characterSet,
                          CameraManager cameraManager) {
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        // A fresh EnumMap leaves baseHints untouched; formats and character set are put after
        // putAll, so they override the same keys from baseHints.
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (baseHints != null) {
            hints.putAll(baseHints);
        }
        // An empty formats collection keeps any POSSIBLE_FORMATS entry from baseHints.
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                if (message.what == MSG_DECODE) {
                    // arg1 and arg2 are the width and height set by requestPreviewFrame.
                    decode((byte[]) message.obj, message.arg1, message.arg2);
                }
            }
        };
        cameraManager.startPreview();
        // After this first request, new frames are asked for only after a failed decode.
        requestFrame();
    }

    private void requestFrame() {
        cameraManager.requestPreviewFrame(decodeHandler, MSG_DECODE);
        // The viewfinder is redrawn with each frame request.
        activity.drawViewfinder();
    }

    private void decode(byte[] data, int width, int height) {
        Result result = null;
        PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException ignored) {
            // no code in this frame
        } finally {
            // Resets the reader after every attempt, whether it succeeded or not.
            reader.reset();
        }
        if (result != null) {
            // The thumbnail is a reduced greyscale rendering of the frame, drawn from the
            // luminance source.
            int[] pixels = source.renderThumbnail();
            Bitmap thumbnail = Bitmap.createBitmap(pixels, source.getThumbnailWidth(),
                    source.getThumbnailHeight(), Bitmap.Config.ARGB_8888);
            // Posted from the decode thread to this main-looper handler.
            obtainMessage(MSG_DECODE_SUCCEEDED, new Object[]{result, thumbnail}).sendToTarget();
        } else {
            obtainMessage(MSG_DECODE_FAILED).sendToTarget();
        }
    }

    @Override
    public void handleMessage(Message message) {
        // After stop, messages that arrive late are ignored.
        if (!running) {
            return;
        }
        if (message.what == MSG_DECODE_SUCCEEDED) {
            Object[] decoded = (Object[]) message.obj;
            activity.handleDecode((Result) decoded[0], (Bitmap) decoded[1]);
        } else if (message.what == MSG_DECODE_FAILED) {
            requestFrame();
        }
    }

    /**
     * Ends the loop: the preview stops and the decode thread quits.
     */
    public void stop() {
        running = false;
        cameraManager.stopPreview();
        // Quits the thread, then waits up to 500 ms for a decode in progress; the interrupt flag
        // is restored if the wait is interrupted.
        decodeThread.quit();
        try {
            decodeThread.join(500L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Removes results already queued, including any posted during the wait.
        removeMessages(MSG_DECODE_SUCCEEDED);
        removeMessages(MSG_DECODE_FAILED);
    }
}
