/*
 * Runs a camera barcode-scan screen and returns the decoded text and its format to the caller as
 * an activity result. onResume builds a fresh CameraManager, reads optional scan settings from a
 * ZXing SCAN intent and prepares a beep. The camera opens in initCamera, either straight from
 * onResume when the surface already exists or later from surfaceCreated. initCamera creates the
 * CaptureHandler, and handleDecode turns a decoded Result into feedback and the returned Intent.
 * onPause stops the handler and closes the camera, so every resume starts again with a new manager
 * and handler.
 */
package com.syvonix.lib.applet.scancode.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.sdk.core.impl.scancode.camera.CameraManager;
import app.sdk.core.impl.scancode.decode.CaptureHandler;
import app.sdk.core.impl.scancode.decode.DecodeFormatParser;
import app.sdk.core.impl.scancode.decode.DecodeHintParser;
import app.sdk.core.impl.scancode.decode.IntentSource;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.modules.permission.PermissionKt;
import com.syvonix.lib.applet.scancode.ui.view.AutoScannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

public class ScanCaptureActivity extends Activity implements SurfaceHolder.Callback {

    public CaptureHandler captureHandler;
    public AutoScannerView viewfinderView;
    public CameraManager cameraManager;
    public Dialog resultDialog = null;
    public boolean cameraBlocked = false;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
     * opening the camera at once and waiting for the surface callback.
     */
    public boolean hasSurface;
    public boolean vibrateOnScan;
    public Collection<BarcodeFormat> decodeFormats;
    public Map<DecodeHintType, ?> decodeHints;
    public String characterSet;
    public boolean playBeep;
    public MediaPlayer beepPlayer;

    /**
     * The CaptureHandler is created only after the camera opens without an exception, using the
     * formats, hints and character set held at that moment. Any failure is printed and leaves the
     * handler null, and an existing handler is kept rather than replaced.
     */
    public final void initCamera(SurfaceHolder surfaceHolder) {
        if (cameraBlocked) {
            return;
        }
        try {
            cameraManager.openCamera(surfaceHolder);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return;
        } catch (RuntimeException e) {
            e.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (captureHandler == null) {
            captureHandler = new CaptureHandler(this, decodeFormats, decodeHints, characterSet, cameraManager);
        }
    }

    public CameraManager getCameraManager() {
        return this.cameraManager;
    }

    /**
     * Returns null before the camera has opened and after onPause.
     */
    public Handler getHandler() {
        return this.captureHandler;
    }

    public AutoScannerView getViewfinderView() {
        return this.viewfinderView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fin_applet_scancode_activity);

        View backView = findViewById(R.id.scan_back);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        viewfinderView = (AutoScannerView) findViewById(R.id.viewfinder_view);

        // Starting false makes the first onResume register the surface callback instead of opening
        // a camera on a surface that does not exist yet.
        hasSurface = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The handler is stopped and dropped before the camera closes, and onResume creates both
        // again.
        if (this.captureHandler != null) {
            this.captureHandler.stop();
            this.captureHandler = null;
        }
        this.cameraManager.closeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new manager is built on every resume, and the viewfinder is given the same instance.
        cameraManager = new CameraManager(getApplication());

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();

        viewfinderView.setCameraManager(cameraManager);

        // When the surface already exists, initCamera runs here before the intent is parsed below,
        // so the handler it creates sees the formats, hints and character set left from the
        // previous resume.
        if (hasSurface) {
            initCamera(surfaceHolder);
        } else {
            surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        Intent intent = getIntent();

        IntentSource source = null;
        // Formats and character set are reset on every resume, so a non-SCAN intent decodes with
        // null formats; decodeHints is not reset and keeps any value from an earlier SCAN intent.
        decodeFormats = null;
        characterSet = null;

        if (intent != null) {
            String action = intent.getAction();
            if ("com.google.zxing.client.android.SCAN".equals(action)) {
                source = IntentSource.NATIVE_APP_INTENT;
                decodeFormats = DecodeFormatParser.parseDecodeFormats(intent);
                decodeHints = DecodeHintParser.parseDecodeHints(intent);
                // The framing size applies only when both extras exist and both are positive; for
                // example, a width of 600 with a height of 0 is ignored.
                if (intent.hasExtra("SCAN_WIDTH") && intent.hasExtra("SCAN_HEIGHT")) {
                    int width = intent.getIntExtra("SCAN_WIDTH", 0);
                    int height = intent.getIntExtra("SCAN_HEIGHT", 0);
                    if (width > 0 && height > 0) {
                        cameraManager.setFramingSize(width, height);
                    }
                }
                if (intent.hasExtra("SCAN_CAMERA_ID")) {
                    // The default of -1 means a missing or negative id leaves the manager's camera
                    // choice unchanged.
                    int cameraId = intent.getIntExtra("SCAN_CAMERA_ID", -1);
                    if (cameraId >= 0) {
                        cameraManager.setCameraId(cameraId);
                    }
                }
            }
            // CHARACTER_SET is read for any action, not only SCAN.
            characterSet = intent.getStringExtra("CHARACTER_SET");
        }

        playBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate ringer modes turn the beep off for this resume.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        // The player is built once and kept across resumes; if the data source or prepare fails it
        // is set back to null, and handleDecode then skips the beep.
        if (playBeep && beepPlayer == null) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            beepPlayer = new MediaPlayer();
            beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            beepPlayer.setOnCompletionListener(beepCompletionListener);
            AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);
            try {
                beepPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
                file.close();
                beepPlayer.setVolume(0.10f, 0.10f);
                beepPlayer.prepare();
            } catch (IOException e) {
                beepPlayer = null;
                e.printStackTrace();
            }
        }

        // Even with this flag set, handleDecode still requires the VIBRATE permission before
        // vibrating.
        vibrateOnScan = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        hasSurface = false;
    }

    public void drawViewfinder() {
        viewfinderView.drawViewfinder();
    }

    /**
     * Rewinds the player after each beep so the next start plays from the beginning.
     */
    public final MediaPlayer.OnCompletionListener beepCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            player.seekTo(0);
        }
    };

    /**
     * A null result still gets the bitmap, beep and vibration, but the activity stays open, and
     * any exception is printed with the activity left running.
     */
    public void handleDecode(Result rawResult, Bitmap barcode) {
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }

        try {
            viewfinderView.drawResultBitmap(barcode);
            if (playBeep && beepPlayer != null) {
                beepPlayer.start();
            }

            if (vibrateOnScan && PermissionKt.isPermissionGranted(this, Manifest.permission.VIBRATE)) {
                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(200L);
            }

            if (rawResult != null) {
                String code = rawResult.getText();
                // The format enum's name becomes the scanType extra, for example QR_CODE.
                String scanType = rawResult.getBarcodeFormat().toString();

                Intent intent = new Intent();
                intent.putExtra("result", code);
                intent.putExtra("scanType", scanType);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
