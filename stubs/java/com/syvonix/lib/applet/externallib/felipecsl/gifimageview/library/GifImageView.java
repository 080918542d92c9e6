package com.syvonix.lib.applet.externallib.felipecsl.gifimageview.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.Movie;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for felipecsl's GifImageView (called members only): an ImageView that plays GIF bytes.
 * Android 9+ decodes them with ImageDecoder (AnimatedImageDrawable), older ones with Movie; where
 * neither can, the first frame is shown still. The GIF's size is its logical screen size.
 */
public class GifImageView extends ImageView {

    private static final long FRAME_DELAY_MS = 20;

    private int gifWidth;
    private int gifHeight;
    private boolean animating;
    private AnimatedImageDrawable animated;
    private Movie movie;
    private BitmapDrawable movieFrame;
    private long movieStart;

    private final Runnable nextMovieFrame = new Runnable() {
        @Override
        public void run() {
            if (!animating || movie == null) {
                return;
            }
            int duration = movie.duration();
            drawMovie(duration > 0 ? (int) ((SystemClock.uptimeMillis() - movieStart) % duration) : 0);
            if (duration > 0) {
                postDelayed(this, FRAME_DELAY_MS);
            }
        }
    };

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBytes(byte[] bytes) {
        // Unlike felipecsl's GifImageView, which goes on playing the new GIF when bytes are set
        // during an animation, this stub stops any animation here, so startAnimation has to be
        // called again after setBytes.
        stopAnimation();
        animated = null;
        movie = null;
        movieFrame = null;
        gifWidth = 0;
        gifHeight = 0;
        if (bytes == null || bytes.length < 10) {
            setImageDrawable(null);
            return;
        }
        // Logical screen width and height, 16-bit little endian after "GIF89a".
        gifWidth = (bytes[6] & 0xff) | (bytes[7] & 0xff) << 8;
        gifHeight = (bytes[8] & 0xff) | (bytes[9] & 0xff) << 8;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                Drawable drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(bytes)));
                if (drawable instanceof AnimatedImageDrawable) {
                    animated = (AnimatedImageDrawable) drawable;
                }
                setImageDrawable(drawable);
                return;
            } catch (IOException | RuntimeException e) {
                // Shown still below.
            }
        } else {
            Movie decoded = Movie.decodeByteArray(bytes, 0, bytes.length);
            if (decoded != null && decoded.width() > 0 && decoded.height() > 0) {
                movie = decoded;
                movieFrame = new BitmapDrawable(getResources(),
                        Bitmap.createBitmap(decoded.width(), decoded.height(), Bitmap.Config.ARGB_8888));
                drawMovie(0);
                return;
            }
        }
        setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
    }

    public int getGifWidth() {
        return gifWidth;
    }

    public int getGifHeight() {
        return gifHeight;
    }

    public boolean isAnimating() {
        return animating;
    }

    public void startAnimation() {
        if (animating) {
            return;
        }
        if (animated != null && getDrawable() == animated) {
            animating = true;
            animated.start();
        } else if (movie != null) {
            animating = true;
            movieStart = SystemClock.uptimeMillis();
            post(nextMovieFrame);
        }
    }

    public void stopAnimation() {
        animating = false;
        if (animated != null) {
            animated.stop();
        }
        removeCallbacks(nextMovieFrame);
    }

    private void drawMovie(int time) {
        Canvas canvas = new Canvas(movieFrame.getBitmap());
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        movie.setTime(time);
        movie.draw(canvas, 0, 0);
        if (getDrawable() != movieFrame) {
            setImageDrawable(movieFrame);
        } else {
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
