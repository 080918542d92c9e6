/*
 * Routes an event from the web bridge to the extension API registered under the event's name, and
 * reports the outcome back through the bridge. invokeApi builds an ApiWebCallback, stores it with
 * the API in callbacks keyed by the event, then calls the API. The callback removes that entry
 * when success, failure or cancel arrives and sends a JSON string whose errMsg is "name:ok",
 * "name:fail" or "name:cancel". The callback can also start activities on the manager's activity,
 * and reports a failure when no activity can handle the intent.
 */
package app.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Pair;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.model.Event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiManager {

    public Activity activity;
    /**
     * Pending calls keyed by event, each pairing the API with its callback; an entry lives from
     * invokeApi until the callback reports any outcome, and invoking again with an equal event
     * replaces the earlier pair.
     */
    public final Map<Event, Pair<IApi, ICallback>> callbacks = new ConcurrentHashMap<>();

    public ApiManager(Activity activity) {
        FinAppTrace.d("a", "FinAppletApisManager create");
        this.activity = activity;
    }

    public void invokeApi(Event event, IBridge bridge) {
        ApiCallback apiCallback = new ApiWebCallback(event, bridge);
        // The lookup uses the event name; when no API is registered under it, nothing is stored or
        // invoked and no reply is sent from here.
        IApi api = (IApi) FinAppClient.INSTANCE.getExtensionWebApiManager().getRegisteredApis().get(event.getName());
        if (api != null) {
            // The pair is stored before invoke, so a callback that fires synchronously inside
            // invoke still finds and removes it rather than leaving a stale entry.
            callbacks.put(event, Pair.create(api, apiCallback));
            api.invoke(event.getName(), event.getParam(), apiCallback);
        }
    }

    public class ApiCallback implements ICallback {

        public Event event;
        public IBridge bridge;

        public ApiCallback(Event event, IBridge bridge) {
            this.event = event;
            this.bridge = bridge;
        }

        @Override
        public void onSuccess(JSONObject result) {
            // Removing first ends the pending entry even when bridge is null and no result can be
            // delivered.
            callbacks.remove(event);

            if (bridge != null) {
                dispatchResult(bridge, event.getCallbackId(),
                        assembleResult(result, event.getName(), "ok"));
            }
        }

        @Override
        public void onFail() {
            // The no-argument forms pass null, so assembleResult starts from an empty object and
            // the payload carries only errMsg, e.g. {"errMsg":"getX:fail"}.
            onFail(null);
        }

        @Override
        public void onFail(JSONObject result) {
            callbacks.remove(event);

            if (bridge != null) {
                dispatchResult(bridge, event.getCallbackId(),
                        assembleResult(result, event.getName(), "fail"));
            }
        }

        @Override
        public void onCancel() {
            onCancel(null);
        }

        @Override
        public void onCancel(JSONObject result) {
            callbacks.remove(event);

            if (bridge != null) {
                dispatchResult(bridge, event.getCallbackId(),
                        assembleResult(result, event.getName(), "cancel"));
            }
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            // resolveActivity returns null when no installed activity matches the intent; that
            // case becomes a failure result instead of a start call that would throw.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                onFail();
            }
        }

        @Override
        public void startActivity(Intent intent) {
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                onFail();
            }
        }

        // Subclasses deliver the result to the bridge.
        public void dispatchResult(IBridge bridge, String callbackId, String result) {
            throw null;
        }

        /**
         * Writes errMsg into the given object in place, or into a new empty one, and serialises
         * it; e.g. result {"a":1}, event "getX", action "ok" gives an object holding a=1 and
         * errMsg "getX:ok". Any existing errMsg is overwritten, and if put throws, the object is
         * returned without errMsg.
         */
        public final String assembleResult(JSONObject result, String event, String action) {
            if (result == null) {
                result = new JSONObject();
            }
            try {
                result.put("errMsg", String.format("%s:%s", event, action));
            } catch (JSONException e) {
                FinAppTrace.e("Api", "assemble result exception!");
            }
            return result.toString();
        }
    }

    public class ApiWebCallback extends ApiCallback {

        public ApiWebCallback(Event event, IBridge bridge) {
            super(event, bridge);
        }

        @Override
        public void dispatchResult(IBridge bridge, String callbackId, String result) {
            // Web results are delivered through the bridge's webCallback with the event's callback
            // id.
            bridge.webCallback(callbackId, result);
        }
    }
}
