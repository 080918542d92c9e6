/*
 * Click handler for a modal's left button that reports {"cancel": true} through onSuccess rather
 * than onCancel, so callers tell the buttons apart by the key.
 */
package app.dialog;

import android.view.View;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

public class CancelClickListener implements View.OnClickListener {
    public final ICallback callback;

    public CancelClickListener(DialogApi dialogApi, ICallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        JSONObject result = new JSONObject();
        try {
            result.put("cancel", true);
        } catch (JSONException ignore) {
        }
        callback.onSuccess(result);
    }

}
