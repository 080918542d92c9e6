/*
 * Web view that, when a swipe listener is set, claims touch gestures starting at the left screen
 * edge before the page sees them. A gesture claimed on down keeps returning true for every move,
 * up and cancel, so none of it reaches the WebView.
 */
package app.page.view.htmlweb;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.syvonix.lib.applet.page.view.webview.FinWebView;

public class SwipeableWebView extends FinWebView {

    public SwipeListener swipeListener;

    public boolean swiping = false;

    public SwipeableWebView(Context context) {
        super(context);
    }

    public SwipeableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Reset on each down so a previously claimed gesture never carries over.
                swiping = false;
                // Raw X is screen relative: a down at x 30 with a listener set starts a swipe,
                // while one at x 80 is dispatched normally.
                if (ev.getRawX() > 50) {
                    // 距屏幕左边超过50像素不进入滑动逻辑
                    break;
                }
                if (swipeListener != null) {
                    swiping = true;
                    ev.getRawX();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (swiping) {
                    ev.getRawX();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (swiping) {
                    return true;
                }
                break;
            }
            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }


    @Override
    public String tag() {
        return "FinUIWebView";
    }

    public int getViewId() {
        // The view's hash code serves as its id.
        return hashCode();
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    public interface SwipeListener {
    }
}
