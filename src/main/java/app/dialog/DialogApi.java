/*
 * Serves two script calls, "showModal" and "showActionSheet", chosen by the event string in
 * invoke. showModal fills one reused ModalDialog from the JSON parameters and wires its two
 * buttons to listeners that report through the caller's callback. showActionSheet builds
 * bottom-sheet items from "itemList", appends a cancel entry and lets ActionSheetListener report
 * the tap or the cancel.
 */
package app.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem;
import com.syvonix.lib.applet.interfaces.ICallback;

import app.frame.ModalDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogApi extends BaseApi {

    /**
     * Created on the first showModal and reused after that, so each call must set every field
     * again, or state from an earlier modal shows through.
     */
    public ModalDialog dialog;

    public DialogApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"showModal", "showActionSheet"};
    }

    @Override
    public void invoke(String event, JSONObject param, ICallback callback) {

        if ("showModal".equals(event)) {
            String title = param.optString("title");
            String content = param.optString("content");
            // Each opt call falls back to its default only when the key is absent. A missing title
            // or content gives an empty string, and a missing showCancel shows the cancel button.
            boolean showCancel = param.optBoolean("showCancel", true);
            String cancelText = param.optString("cancelText", getContext().getString(R.string.fin_applet_cancel));
            String cancelColor = param.optString("cancelColor", "#000000");
            String confirmText = param.optString("confirmText", getContext().getString(R.string.fin_applet_confirm));
            String confirmColor = param.optString("confirmColor", "#3CC51F");

            if (dialog == null) {
                dialog = new ModalDialog(getContext());
                // Both flags keep the back key and outside taps from dismissing the dialog without
                // either listener reporting.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            }

            dialog.setTitleText(title);
            dialog.setMessage(content);
            // the divider between the buttons is shown only when both buttons are visible
            if (showCancel) {
                dialog.setLeftButtonTextColor2(cancelColor);
                CancelClickListener cancelListener = new CancelClickListener(this, callback);
                dialog.buttonView.setVisibility(View.VISIBLE);
                // The right button's visibility here is whatever the previous call left. The bar
                // and the divider are settled again in the confirm section below, which always
                // runs.
                if (dialog.rightButton.getVisibility() == View.VISIBLE) {
                    dialog.dividerImage.setVisibility(View.VISIBLE);
                } else {
                    dialog.dividerImage.setVisibility(View.GONE);
                }
                dialog.leftButton.setText(cancelText);
                dialog.leftButton.setVisibility(View.VISIBLE);
                dialog.leftClickListener = cancelListener;
            } else {
                dialog.dividerImage.setVisibility(View.GONE);
                dialog.leftButton.setVisibility(View.GONE);
                if (dialog.rightButton.getVisibility() == View.VISIBLE) {
                    dialog.buttonView.setVisibility(View.VISIBLE);
                } else {
                    dialog.buttonView.setVisibility(View.GONE);
                }
                dialog.leftClickListener = null;
            }
            dialog.setRightButtonTextColor2(confirmColor);
            ConfirmClickListener confirmListener = new ConfirmClickListener(this, callback);
            // Runs after the cancel branch, so the final state is fixed here: the bar and right
            // button are always shown, and the divider follows the left button. With showCancel
            // false, the left button and the divider end up GONE.
            dialog.buttonView.setVisibility(View.VISIBLE);
            if (dialog.leftButton.getVisibility() == View.VISIBLE) {
                dialog.dividerImage.setVisibility(View.VISIBLE);
            } else {
                dialog.dividerImage.setVisibility(View.GONE);
            }
            dialog.rightButton.setText(confirmText);
            dialog.rightButton.setVisibility(View.VISIBLE);
            dialog.rightClickListener = confirmListener;

            dialog.show();

        } else if ("showActionSheet".equals(event)) {
            Context context = getContext();
            List<MenuItem> items = new ArrayList<>();

            JSONArray menus = param.optJSONArray("itemList");
            if (menus != null) {
                int length = menus.length();
                // Blank entries are skipped, but the rest keep their array index as id; for
                // ["A","B"] the ids are 0 and 1.
                for (int i = 0; i < length; i++) {
                    String item = menus.optString(i);
                    if (!TextUtils.isEmpty(item)) {
                        items.add(new BottomSheetMenuItem(context, i, item, null));
                    }
                }
                // The cancel entry takes id items.size() before it is added, making it the last
                // id, which ActionSheetListener treats as cancel. An empty itemList array still
                // shows a sheet holding only this entry.
                items.add(new BottomSheetMenuItem(context, items.size(), context.getString(R.string.fin_applet_cancel), null));
            }

            // items.isEmpty() means not invoke callback.
            if (!items.isEmpty()) {
                BottomSheet.Builder builder = new BottomSheet.Builder(context);
                builder.setMenuItems(items).setListener(new ActionSheetListener(this, items, callback)).show();
            }
        }
    }

}
