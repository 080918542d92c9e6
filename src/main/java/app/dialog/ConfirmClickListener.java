/*
 * Click handler for a modal's right button that reports {"confirm": true} through onSuccess;
 * CancelClickListener sends the "cancel" key instead.
 */
package app.dialog;

import android.view.View;

import com.syvonix.lib.applet.interfaces.ICallback;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmClickListener implements View.OnClickListener {
    public final ICallback callback;

    public ConfirmClickListener(DialogApi dialogApi, ICallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        JSONObject result = new JSONObject();
        try {
            result.put("confirm", true);
        } catch (JSONException ignore) {
        }
        callback.onSuccess(result);
    }

}
