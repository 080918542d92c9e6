/*
 * Page web view that routes touch gestures to one registered handler at a time and keeps page
 * state flags plus the bridge set through setJsHandler. On a down event the first enabled handler
 * is chosen and receives that gesture's events until up or cancel clears it; a move it handles is
 * consumed before the WebView sees it. SwipeableWebView's dispatchTouchEvent runs first and can
 * withhold events from this method.
 */
package app.page.view.htmlweb;

import android.content.Context;
import android.view.MotionEvent;

import app.chat.BridgeHandler;
import app.media.video.GestureHandler;

import com.syvonix.lib.applet.interfaces.IBridge;

import java.util.ArrayList;
import java.util.List;

public class FinPageWebView extends SwipeableWebView  {

    public BridgeHandler pageWebViewBridge;
    /**
     * Registration order decides priority: on down the earliest enabled handler wins. Every entry
     * must be a GestureHandler, since onTouchEvent casts each one.
     */
    public List<TouchListener> touchListeners = new ArrayList<>();
    /**
     * Handler owning the current gesture, or null between gestures.
     */
    public TouchListener activeTouchListener = null;

    public boolean domContentLoaded;
    public boolean viewReady;

    public FinPageWebView(Context context) {
        super(context);
    }

    public boolean isDomContentLoaded() {
        return domContentLoaded;
    }

    public boolean isViewReady() {
        return viewReady;
    }

    public BridgeHandler getPageWebViewBridge() {
        return pageWebViewBridge;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                for (TouchListener touchListener : touchListeners) {
                    GestureHandler gestureHandler = (GestureHandler) touchListener;
                    if (gestureHandler.getEnabled()) {
                        // 只将事件传递给一个手势处理者
                        activeTouchListener = touchListener;
                        gestureHandler.handleEvent(event);
                        break;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (activeTouchListener != null) {
                    // Returning true skips the WebView's own handling, so the page never receives
                    // that move.
                    boolean handle = ((GestureHandler) activeTouchListener).handleEvent(event);
                    if (handle) {
                        return true;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Up and cancel still reach the WebView after the handler has seen them.
                if (activeTouchListener != null) {
                    ((GestureHandler) activeTouchListener).handleEvent(event);
                    activeTouchListener = null;
                }
                break;
            }
            default:
                break;
        }

        return super.onTouchEvent(event);
    }

    public void setDomContentLoaded(boolean domContentLoaded) {
        this.domContentLoaded = domContentLoaded;
    }

    @Override
    public void setJsHandler(IBridge bridgeHandler) {
        super.setJsHandler(bridgeHandler);
        // The bridge passed in must be a BridgeHandler for this cast to succeed.
        this.pageWebViewBridge = (BridgeHandler) bridgeHandler;
    }

    @Override
    public String tag() {
        return "FinPageWebView";
    }

    public void setViewReady(boolean viewReady) {
        this.viewReady = viewReady;
    }

    public void addTouchListener(TouchListener listener) {
        // Duplicates are ignored, so a listener added twice is stored once and a single remove
        // drops it.
        if (this.touchListeners.contains(listener)) {
            return;
        }
        this.touchListeners.add(listener);
    }

    public void removeTouchListener(TouchListener listener) {
        this.touchListeners.remove(listener);
    }

    public interface TouchListener {
    }
}
