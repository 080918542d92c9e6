/*
 * Measures the soft keyboard with a zero-width, full-height popup window that resizes with the
 * input method, and reports heights to registered listeners. On each global layout of the popup it
 * compares the visible frame's bottom with a baseline bottom recorded while no keyboard was
 * detected. A drop larger than a quarter of screenHeight counts as a keyboard and is stored per
 * orientation. Listeners are added directly to the public list.
 */
package app.chat;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import app.util.CommonUtilsKt;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppTrace;

import java.util.ArrayList;
import java.util.List;

public class KeyboardHeightProvider extends PopupWindow {
    public Activity activity;
    public View popupView;
    public View rootView;
    public List<KeyboardHeightListener> listeners = new ArrayList<>();
    /**
     * Visible-frame bottom from the last layout where no keyboard was detected; it starts at 0, so
     * the first layout yields a negative difference and only records the baseline.
     */
    public int lastWindowBottom;

    public int portraitKeyboardHeight = 0;
    public int landscapeKeyboardHeight = 0;
    public int screenHeight;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflater.inflate(R.layout.fin_applet_popup_window, null, false);
        setContentView(popupView);

        // ADJUST_RESIZE with INPUT_METHOD_NEEDED lets the popup's window shrink when the keyboard
        // appears, which is the change the visible frame measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        //获取id为content的view
        rootView = activity.findViewById(android.R.id.content);

        // Zero width keeps the popup from covering content, while MATCH_PARENT height makes it
        // span the full screen height.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        // Reference height for the keyboard threshold: screen height plus status bar height.
        screenHeight = CommonUtilsKt.getScreenHeight(activity) + CommonUtilsKt.getStatusBarHeight(activity);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        FinAppTrace.d("KeyboardHeightProvider", "onGlobalLayout");
                        if (popupView != null) {
                            handleOnGlobalLayout();
                        }
                    }
                }
        );
    }

    public final void handleOnGlobalLayout() {
        //获取当前界面可视部分
        Rect r = new Rect();
        popupView.getWindowVisibleDisplayFrame(r);

        int orientation = activity.getResources().getConfiguration().orientation;
        int windowBottom = r.bottom;
        // E.g. baseline 2000 and new bottom 1200 give 800; with screenHeight 2400 the threshold is
        // 600, so 800 is reported as the keyboard height.
        int keyboardHeight = lastWindowBottom - windowBottom;
        FinAppTrace.d("KeyboardHeightProvider", "handleOnGlobalLayout : " + lastWindowBottom + " & " + windowBottom + " & " + keyboardHeight);
        if (keyboardHeight > (screenHeight / 4)) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                portraitKeyboardHeight = keyboardHeight;
                notifyListeners(portraitKeyboardHeight, orientation);
            } else {
                landscapeKeyboardHeight = keyboardHeight;
                notifyListeners(landscapeKeyboardHeight, orientation);
            }
        } else {
            // Smaller changes move the baseline; a difference of exactly 0 means no keyboard and
            // listeners get 0, while other small differences update the baseline silently.
            lastWindowBottom = windowBottom;
            if (keyboardHeight == 0) {
                notifyListeners(0, orientation);
            }
        }
    }


    /**
     * Listeners are called in list order on the thread that ran the layout pass.
     */
    public final void notifyListeners(int rect, int orientation) {
        if (!listeners.isEmpty()) {
            for (KeyboardHeightListener listener : listeners) {
                listener.onKeyboardHeightChanged(rect, orientation);
            }
        }
    }

}
