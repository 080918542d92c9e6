/*
 * Builds a two-button modal dialog from an inflated layout and exposes its views and click
 * listeners as public fields. The constructor attaches both buttons to the left and right listener
 * classes, which run whichever public listener is set at click time and then dismiss the dialog.
 * Callers fill in the title, message, button colours and listeners, then call show. Empty text
 * hides the matching view instead of showing a blank line.
 */
package app.frame;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.CommonUtilsKt;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppTrace;

public class ModalDialog extends Dialog {

    public View titleView;
    public TextView titleText;
    public TextView messageText;
    public View buttonView;
    public ImageView dividerImage;
    public TextView leftButton;
    public TextView rightButton;
    public View.OnClickListener leftClickListener;
    public View.OnClickListener rightClickListener;

    public ModalDialog(Context context) {
        super(context, R.style.FinAppletTheme_ModalDialog);
        View rootView = View.inflate(context, R.layout.fin_applet_modal_dialog, null);
        titleView = rootView.findViewById(R.id.dlg_title_view);
        buttonView = rootView.findViewById(R.id.dlg_btn_view);
        titleText = (TextView) rootView.findViewById(R.id.dlg_title);
        messageText = (TextView) rootView.findViewById(R.id.dlg_msg);
        dividerImage = (ImageView) rootView.findViewById(R.id.line_v);
        leftButton = (TextView) rootView.findViewById(R.id.dlg_left_btn);
        rightButton = (TextView) rootView.findViewById(R.id.dlg_right_btn);

        // Each button holds this dialog, so the listener fields can be assigned or replaced at any
        // time before the tap.
        leftButton.setOnClickListener(new DialogLeftClickListener(this));
        rightButton.setOnClickListener(new DialogRightClickListener(this));
        setContentView(rootView);
    }

    public void setTitleText(String text) {
        // TextUtils.isEmpty treats both null and "" as empty. In that case the whole title
        // container is hidden, not just its text.
        if (TextUtils.isEmpty(text)) {
            titleView.setVisibility(View.GONE);
            return;
        }

        titleText.setText(text);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setLeftButtonTextColor2(String textColor) {
        // If the colour string cannot be parsed, the button keeps its current colour and only a
        // log line records the failure.
        try {
            leftButton.setTextColor(CommonUtilsKt.parseColor(textColor));
        } catch (Exception e) {
            FinAppTrace.e("ModalDialog", String.format("setLeftButtonTextColor(%s) parse color error", textColor));
        }
    }

    public void setMessage(String message) {
        if (TextUtils.isEmpty(message)) {
            messageText.setVisibility(View.GONE);
            return;
        }

        messageText.setText(message);
        messageText.setVisibility(View.VISIBLE);
    }

    public void setRightButtonTextColor2(String textColor) {
        try {
            rightButton.setTextColor(CommonUtilsKt.parseColor(textColor));
        } catch (Exception e) {
            FinAppTrace.e("ModalDialog", String.format("setRightButtonTextColor(%s) parse color error", textColor));
        }
    }

    @Override
    public void setTitle(int resId) {
        // Resource titles are routed into the custom title view rather than the window title, so
        // empty strings hide it the same way.
        setTitleText(getContext().getString(resId));
    }

    @Override
    public void show() {
        // Any exception from the platform show is logged and dropped, so callers get no error
        // back.
        try {
            super.show();
        } catch (Exception e) {
            FinAppTrace.e("ModalDialog", "show dialog exception");
        }
    }
}
