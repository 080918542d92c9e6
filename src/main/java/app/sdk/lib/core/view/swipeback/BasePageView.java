/*
 * Holds a page's content view and lets the user swipe it right from the left edge of the screen to
 * go back. onInterceptTouchEvent watches each gesture, and a press near the edge followed by a
 * rightward move past the touch slop sets dragging, which makes this view take the rest of the
 * gesture. onTouchEvent then shifts contentView with the finger and, on a release past a third of
 * the width, calls the activity's onBackPressed. Lifecycle observers are passed to the host's
 * registry when the context is a BaseActivity.
 */
package app.sdk.lib.core.view.swipeback;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.modules.base.BaseActivity;

/**
 * 页面基类：承载页面内容，从屏幕左边缘右滑可返回上一页
 */
public class BasePageView extends FrameLayout {

    /**
     * 距屏幕左边多少像素内按下才进入滑动返回
     */
    public static final int EDGE_SIZE = 50;

    /**
     * Subclasses can set this to false to turn the edge swipe off through canNavigateBack.
     */
    protected boolean canGoBack = true;
    public boolean enableGesture = true;
    public View contentView;
    public float downX;
    public boolean dragging = false;
    /**
     * Distance in pixels, scaled for screen density, that a rightward move must exceed before a
     * drag starts.
     */
    public final int touchSlop;

    public BasePageView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setContentView(View view) {
        contentView = view;
    }

    public void addLifecycleObserver(app.lifecycle.LifecycleObserver observer) {
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).getLifecycleRegistry().addObserver(observer);
        }
    }

    public void removeLifecycleObserver(app.lifecycle.LifecycleObserver observer) {
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity) getContext()).getLifecycleRegistry().removeObserver(observer);
        }
    }

    public void setEnableGesture(boolean enable) {
        enableGesture = enable;
    }

    public boolean isActivePage() {
        return true;
    }

    public boolean canNavigateBack() {
        return canGoBack;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // When the gesture is off, going back is refused, or no content is set, the default
        // FrameLayout interception applies.
        if (!enableGesture || !canNavigateBack() || contentView == null) {
            return super.onInterceptTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates make the edge test measure from the screen's left side,
                // not the view's.
                downX = ev.getRawX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Example: with touchSlop 24, a press at x=30 that moves to x=60 starts a drag,
                // since 30 ≤ 50 and 30 > 24. A press at x=80 never does.
                if (downX <= EDGE_SIZE && ev.getRawX() - downX > touchSlop) {
                    dragging = true;
                }
                break;
            default:
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent, and the child receives a
        // cancel.
        return dragging || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        // Clamped at zero, so moving left past the press point never shifts the content left of
        // its place.
        float offset = Math.max(0, event.getRawX() - downX);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                contentView.setTranslationX(offset);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // The content snaps back on both up and cancel, but only an up can go back.
                // Example: with width 1080 the threshold is 360, so a release at offset 400 calls
                // onBackPressed.
                contentView.setTranslationX(0);
                // 滑过三分之一宽度时返回上一页
                if (event.getActionMasked() == MotionEvent.ACTION_UP && offset > getWidth() / 3f
                        && getContext() instanceof Activity) {
                    ((Activity) getContext()).onBackPressed();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
