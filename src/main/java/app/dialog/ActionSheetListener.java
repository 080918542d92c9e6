/*
 * Reports an action-sheet choice to a callback. Tapping a regular item sends its id as "tapIndex"
 * through onSuccess. Tapping the last (cancel) item, or dismissing the sheet without a choice,
 * ends in onCancel. The selected flag links the two callbacks, so a tap and the dismissal that
 * follows don't both report.
 */
package app.dialog;

import android.view.MenuItem;

import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet;
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener;
import com.syvonix.lib.applet.interfaces.ICallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionSheetListener implements BottomSheetListener {

    public final List items;
    public final ICallback callback;

    public boolean selected;

    public ActionSheetListener(DialogApi dialogApi, List items, ICallback callback) {
        this.items = items;
        this.callback = callback;
    }

    @Override
    public void onSheetShown(BottomSheet bottomSheet, Object o) {
        // Left empty
    }

    @Override
    public void onSheetItemSelected(BottomSheet bottomSheet, MenuItem menuItem, Object o) {
        // The cancel entry's id is items.size() - 1, for example id 2 of three items. It returns
        // without setting selected, so the later dismissal reports onCancel.
        if (menuItem.getItemId() == items.size() - 1) {
            return;
        }

        JSONObject result = new JSONObject();
        try {
            result.put("tapIndex", menuItem.getItemId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        selected = true;
        callback.onSuccess(result);
    }

    @Override
    public void onSheetDismissed(BottomSheet bottomSheet, Object o, int i) {
        if (!selected) {
            callback.onCancel();
        }
    }
}
