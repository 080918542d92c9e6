/*
 * Draws a scanning overlay that its callers drive. Nothing is drawn until setCameraManager
 * supplies the framing rectangle. drawResultBitmap freezes the view on a decoded frame, and
 * drawViewfinder discards that frame and restarts the scan line. The animation is a loop in onDraw
 * that schedules itself, repainting only the frame area about every 16 ms.
 */
package com.syvonix.lib.applet.scancode.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import app.sdk.core.impl.scancode.camera.CameraManager;

/**
 * The viewfinder over the camera preview: dims everything outside the framing rectangle, draws its
 * border and a scan line moving down it, and shows the decoded frame once a code is found.
 */
public final class AutoScannerView extends View {

    private static final long ANIMATION_DELAY = 16L;
    private static final int MASK_COLOR = 0x60000000;
    private static final int FRAME_COLOR = Color.GREEN;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CameraManager cameraManager;
    private Bitmap resultBitmap;
    private int scanLineTop;

    public AutoScannerView(Context context) {
        super(context);
    }

    public AutoScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraManager(CameraManager cameraManager) {
        this.cameraManager = cameraManager;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (cameraManager == null) {
            return;
        }
        Rect frame = cameraManager.getFramingRect();
        int width = getWidth();
        int height = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(MASK_COLOR);
        // Four strips cover everything outside the frame: full-width strips above and below it,
        // and the gaps to its left and right at the frame's own height.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        // Returning here also skips the repost at the end, so the scan-line loop stops while a
        // result is shown.
        if (resultBitmap != null) {
            canvas.drawBitmap(resultBitmap, null, frame, paint);
            return;
        }
        paint.setColor(FRAME_COLOR);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4f);
        canvas.drawRect(frame, paint);

        // The line moves 6 px per frame and wraps back to the top when it reaches the bottom or
        // the frame has moved. With top 100 and bottom 400 it is drawn at 100, 106 … 394, and then
        // 400 sends it back to 100.
        if (scanLineTop < frame.top || scanLineTop >= frame.bottom) {
            scanLineTop = frame.top;
        }
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(frame.left, scanLineTop, frame.right, scanLineTop + 4, paint);
        scanLineTop += 6;
        postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
    }

    /**
     * Back to scanning: the result frame is dropped.
     */
    public void drawViewfinder() {
        // The field is cleared before recycling so a later onDraw cannot draw the recycled bitmap;
        // the view owns any bitmap given to drawResultBitmap.
        Bitmap bitmap = resultBitmap;
        resultBitmap = null;
        if (bitmap != null) {
            bitmap.recycle();
        }
        invalidate();
    }

    public void drawResultBitmap(Bitmap barcode) {
        resultBitmap = barcode;
        invalidate();
    }
}
