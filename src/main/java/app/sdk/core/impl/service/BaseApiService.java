/*
 * Handles extension-api calls that arrive through a Messenger on a main-looper Handler. An event
 * comes whole or in segments. The IApi registered under the event's name in getApis() is invoked
 * with a RemoteCallback bound to the event id and replyTo. Each answer goes back tagged with that
 * event id, split into code-21 segments when it is large. pendingCallbacks holds the api and
 * callback of each event not yet answered, and every activity result (18) is sent to all of them.
 * segmentBuffers gathers incoming segments by event id until the last one arrives.
 */
package app.sdk.core.impl.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Pair;

import app.util.CommonUtilsKt;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.model.Event;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Main process side of the extension apis: applet processes bind it with a Messenger (ApiManager2),
 * send events (16 whole, 17 in segments) and activity results (18), and get each answer back on
 * replyTo: 16 ok, 17 fail, 18 cancel, 19 startActivity, 20 startActivityForResult, 21 a segment of
 * a large answer.
 */
public abstract class BaseApiService extends Service {

    public static final String TAG = "BaseApiService";

    /**
     * Byte limit for sending an answer in a single message; larger answers are split into segments
     * of at most this size.
     */
    private static final int SEGMENTATION_SIZE = 209715;

    private final Gson gson = new Gson();
    /**
     * Touched only from the main-looper handler.
     */
    private final Map<String, byte[][]> segmentBuffers = new HashMap<>();
    /**
     * Filled in invoke and emptied in finish, so it holds only unanswered events.
     */
    private final Map<String, Pair<IApi, ICallback>> pendingCallbacks = new ConcurrentHashMap<>();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            // Needed to unparcel Event objects sent from the applet processes.
            data.setClassLoader(Event.class.getClassLoader());
            switch (msg.what) {
                case 16:
                    Event event = data.getParcelable("event");
                    if (event != null) {
                        invoke(event, msg.replyTo);
                    }
                    break;
                case 17:
                    receiveSegment(data, msg.replyTo);
                    break;
                case 18:
                    Intent intent = data.getParcelable("intent");
                    // Every pending api gets the result, whatever its request code.
                    for (Pair<IApi, ICallback> pair : pendingCallbacks.values()) {
                        pair.first.onActivityResult(data.getInt("requestCode"), data.getInt("resultCode"), intent, pair.second);
                    }
                    break;
                default:
                    break;
            }
        }
    });

    public abstract Map<String, IApi> getApis();

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    private void receiveSegment(Bundle data, Messenger replyTo) {
        String eventId = data.getString("eventId");
        int size = data.getInt("size");
        int index = data.getInt("index");
        // Segments with a missing id or an out-of-range index are dropped without an answer.
        if (eventId == null || size <= 0 || index < 0 || index >= size) {
            return;
        }
        byte[][] segments = segmentBuffers.get(eventId);
        if (segments == null) {
            // The array is sized by the first segment's size; size values in later segments are
            // not checked against it.
            segments = new byte[size][];
            segmentBuffers.put(eventId, segments);
        }
        segments[index] = data.getByteArray("segmentation");
        // The event is assembled when the segment with index size-1 arrives; for size 3 that is
        // index 2. Its buffer is dropped at that point.
        if (index == size - 1) {
            segmentBuffers.remove(eventId);
            byte[] merged = CommonUtilsKt.mergeSegments(segments);
            if (merged != null) {
                // The merged bytes are decoded with the platform default charset and parsed as
                // JSON into an Event.
                invoke(gson.fromJson(new String(merged), Event.class), replyTo);
            }
        }
    }

    private void invoke(Event event, Messenger replyTo) {
        FinAppTrace.d(TAG, "invoke " + event.getName());
        // The callback is built before the lookup so an unknown event name can still be answered
        // with a failure (17).
        RemoteCallback callback = new RemoteCallback(event.getId(), replyTo);
        Map<String, IApi> apis = getApis();
        IApi api = apis == null ? null : apis.get(event.getName());
        if (api == null) {
            callback.onFail();
            return;
        }
        // Registered before the call because the api may answer at once, and finish removes the
        // entry.
        pendingCallbacks.put(event.getId(), Pair.create(api, callback));
        api.invoke(event.getName(), event.getParam(), callback);
    }

    private class RemoteCallback implements ICallback {
        private final String eventId;
        private final Messenger replyTo;

        RemoteCallback(String eventId, Messenger replyTo) {
            this.eventId = eventId;
            this.replyTo = replyTo;
        }

        @Override
        public void onSuccess(JSONObject data) {
            finish(16, data);
        }

        @Override
        public void onFail(JSONObject data) {
            finish(17, data);
        }

        @Override
        public void onFail() {
            finish(17, null);
        }

        @Override
        public void onCancel(JSONObject data) {
            finish(18, data);
        }

        @Override
        public void onCancel() {
            finish(18, null);
        }

        @Override
        public void startActivity(Intent intent) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("intent", intent);
            send(19, bundle);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            Bundle bundle = new Bundle();
            bundle.putParcelable("intent", intent);
            bundle.putInt("requestCode", requestCode);
            send(20, bundle);
        }

        /**
         * Answers larger than one segment go as segments with code 21, each carrying the status.
         */
        private void finish(int status, JSONObject data) {
            pendingCallbacks.remove(eventId);
            String result = data == null ? null : data.toString();
            // A null answer becomes zero bytes, so it goes as one message with a null result.
            byte[] bytes = result == null ? new byte[0] : result.getBytes();
            // Answers at or under the limit go in one message whose code is the status itself.
            if (bytes.length <= SEGMENTATION_SIZE) {
                Bundle bundle = new Bundle();
                bundle.putString("result", result);
                send(status, bundle);
                return;
            }
            byte[][] segments = CommonUtilsKt.splitSegments(bytes, SEGMENTATION_SIZE);
            for (int i = 0; i < segments.length; i++) {
                Bundle bundle = new Bundle();
                // Code 21 takes the place of the status, so each segment carries the status as
                // well.
                bundle.putInt("status", status);
                bundle.putInt("size", segments.length);
                bundle.putInt("index", i);
                bundle.putByteArray("segmentation", segments[i]);
                send(21, bundle);
            }
        }

        private void send(int what, Bundle bundle) {
            // With no replyTo, answers are dropped.
            if (replyTo == null) {
                return;
            }
            // Every reply carries the event id so the client can match it to its call.
            bundle.putString("eventId", eventId);
            Message msg = Message.obtain();
            msg.what = what;
            msg.setData(bundle);
            try {
                replyTo.send(msg);
            } catch (RemoteException e) {
                // A failed send is only logged; no other notice is given.
                e.printStackTrace();
            }
        }
    }
}
