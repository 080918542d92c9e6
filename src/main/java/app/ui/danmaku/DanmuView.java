/*
 * A transparent TextureView that shows danmaku through a DanmuController which draws with a
 * DanmakuRenderer onto a Surface wrapping the view's texture. The constructor reads direction,
 * speed, timing and spacing from styled attributes into config. When the texture becomes
 * available, that config is copied into a new controller, which is then started. Size changes go
 * to the controller's resize, and destroying the texture releases both the Surface and the
 * controller. controller stays null until the texture is available, so getController returns null
 * before then.
 */
package app.ui.danmaku;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import app.ui.danmaku.base.DanmakuView;
import app.ui.danmaku.base.DanmuDirection;
import app.ui.danmaku.render.DanmakuRenderer;
import app.ui.danmaku.render.DanmuController;
import app.ui.danmaku.render.SurfaceWrapper;
import app.util.CommonUtilsKt;

import com.syvonix.lib.applet.R;

public class DanmuView extends TextureView implements TextureView.SurfaceTextureListener, DanmakuView {

    /**
     * Wraps the current SurfaceTexture; this view creates it and releases it when the texture is
     * destroyed.
     */
    public Surface surface;
    /**
     * Filled from attributes in the constructor; the surface wrapper and size are added when the
     * texture becomes available.
     */
    public final DanmuController.DanmakuConfig config;
    public DanmuController controller;

    public DanmuController getController() {
        return controller;
    }

    public DanmuView(Context context) {
        super(context, null, 0);
        setSurfaceTextureListener(this);
        setOpaque(false);
        // No AttributeSet is passed, so each value comes from the theme or from the default given
        // in its call below.
        TypedArray ta = context.obtainStyledAttributes(null, R.styleable.DMTextureView, 0, 0);
        int direction = ta.getInt(R.styleable.DMTextureView_dm_direction,
                DanmuDirection.RIGHT_LEFT.value);
        DanmuDirection danmuDirection;
        // Attribute codes 1 to 4 select a direction, and any other value falls back to RIGHT_LEFT;
        // for example, 3 gives UP_DOWN.
        switch (direction) {
            case 1:
                danmuDirection = DanmuDirection.RIGHT_LEFT;
                break;
            case 2:
                danmuDirection = DanmuDirection.LEFT_RIGHT;
                break;
            case 3:
                danmuDirection = DanmuDirection.UP_DOWN;
                break;
            case 4:
                danmuDirection = DanmuDirection.DOWN_UP;
                break;
            default:
                danmuDirection = DanmuDirection.RIGHT_LEFT;
        }
        // The defaults are a 2 dp span and 10 dp of vertical and horizontal spacing, converted to
        // pixels; sleep and spanTime default to 0.
        int span = ta.getDimensionPixelOffset(R.styleable.DMTextureView_dm_span,
                CommonUtilsKt.dip2px(context, 2.0F));
        int sleep = ta.getInteger(R.styleable.DMTextureView_dm_sleep, 0);
        int spanTime = ta.getInteger(R.styleable.DMTextureView_dm_span_time, 0);
        int vSpace = ta.getDimensionPixelOffset(R.styleable.DMTextureView_dm_v_space,
                CommonUtilsKt.dip2px(context, 10.0F));
        int hSpace = ta.getDimensionPixelOffset(R.styleable.DMTextureView_dm_h_space,
                CommonUtilsKt.dip2px(context, 10.0F));
        DanmuController.DanmakuConfig danmakuConfig = new DanmuController.DanmakuConfig();
        danmakuConfig.direction = danmuDirection;
        danmakuConfig.span = span;
        danmakuConfig.sleep = sleep;
        danmakuConfig.spanTime = spanTime;
        danmakuConfig.hSpace = hSpace;
        danmakuConfig.vSpace = vSpace;
        config = danmakuConfig;
        ta.recycle();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = new Surface(surface);
        config.surfaceWrapper = new SurfaceWrapper(this.surface);
        config.width = width;
        config.height = height;
        // A new controller is built each time the texture becomes available, because the previous
        // one was released when its texture was destroyed.
        DanmuController danmuController = new DanmuController(null);
        SurfaceWrapper surfaceWrapper = config.surfaceWrapper;
        danmuController.renderer = new DanmakuRenderer(surfaceWrapper);
        danmuController.setDirection(config.direction);
        int span = config.span;
        // A span of 0 falls back to 2
        if (span == 0) {
            span = 2;
        }
        // Keep the current sign of the speed
        danmuController.speed = danmuController.speed < 0.0F ? -span : span;
        danmuController.recalculate();
        int spanTime = config.spanTime;
        // A nonzero spanTime takes priority over sleep; spanTime 0 with sleep 16 gives an interval
        // of 16. recalculate runs after each change of speed or interval.
        danmuController.interval = spanTime == 0 ? config.sleep : spanTime;
        danmuController.recalculate();
        danmuController.vSpace = config.vSpace;
        danmuController.hSpace = config.hSpace;
        danmuController.setSize(config.width, config.height);
        controller = danmuController;
        controller.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Assumes the texture became available first, because controller is only set there.
        DanmuController danmuController = this.controller;
        danmuController.width = width;
        danmuController.height = height;
        danmuController.resize();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (this.surface != null) {
            this.surface.release();
        }
        this.surface = null;
        controller.release();
        // Returning true tells TextureView to release the SurfaceTexture itself, so nothing may
        // draw to it after this.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (surface != null) {
        }
    }
}
