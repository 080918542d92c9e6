/*
 * Routes named api calls from a bridge to locally registered handlers or, through a bound
 * Messenger service, to another process, and returns each result through a per-event callback.
 * invoke2 tries the built-in map, then the optional checker and the custom map, and otherwise
 * sends the event to the service, whole or in segments 50 ms apart when it is large.
 * pendingCallbacks, keyed by event id, is the shared state: an entry is added before dispatch and
 * removed when its ApiCallback succeeds, fails or cancels. Service replies arrive on a main-looper
 * handler, which reassembles segmented results and maps message codes to callback methods. The
 * owning activity forwards lifecycle and activity results here, and onDestroy undoes what the
 * constructor set up.
 */
package app.api.check;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Pair;

import app.applet.load.FinAppState;
import app.util.CommonUtilsKt;

import com.syvonix.lib.applet.api.AppletApi;
import com.syvonix.lib.applet.api.EmptyApi;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.modules.common.CommonKt;

import com.google.gson.Gson;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the ServiceConnection for the remote service, so binding, reconnecting and
 * unbinding all pass this instance.
 */
public class ApiManager2 implements ServiceConnection, ApiTag {
    public FinAppHomeActivity activity;

    /**
     * Stored with callbacks for calls sent to the remote service, so those entries can be told
     * apart from local ones: onActivityResult treats an entry whose api is in neither map as
     * waiting on the service.
     */
    public final IApi emptyApi = new EmptyApi();
    /**
     * Name-to-handler map for built-in apis; these are dispatched before the api checker runs. A
     * handler appears once per name it declares.
     */
    public final Map<String, IApi> apiMap;
    public final Map<String, IApi> customApiMap;
    /**
     * Keyed by event id; holds every call still waiting for a result. A concurrent map, so
     * callbacks can remove entries while onActivityResult iterates without a
     * ConcurrentModificationException.
     */
    public final Map<String, Pair<IApi, ICallback>> pendingCallbacks;
    /**
     * Partial segmented replies keyed by event id, each array sized by the first segment's size.
     * Only touched inside handleMessage, which runs on the main looper.
     */
    public final Map<String, byte[][]> segmentBuffers;
    public AppConfig config;

    public final IBinder.DeathRecipient deathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            // The binder reference is only replaced in onServiceConnected, so here it is still the
            // one that died.
            if (remoteBinder != null) {
                remoteBinder.unlinkToDeath(ApiManager2.this.deathRecipient, 0);
            }
            FinAppTrace.d(TAG, "binderDied, Binder remote service once again");
            // Reconnects; onServiceConnected then sets a new sender and re-sends any queued
            // events.
            bindRemoteService();
        }
    };

    public Gson eventSerializer;
    public Messenger replyMessenger;
    public Messenger sender;
    public IBinder remoteBinder;
    /**
     * Events whose send failed with DeadObjectException; onServiceConnected re-sends them as whole
     * parcelable messages and then clears the list.
     */
    public final List<Event> pendingEvents = new ArrayList<>();
    /**
     * Receives service replies through replyMessenger and also runs the segment sender, so both
     * happen on the main thread.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            FinAppTrace.d(TAG, "received extends api result");
            // Code 21 carries one segment of a large result; status holds the code that the merged
            // result is finally handled under.
            if (msg.what == 21) {
                Bundle bundle = msg.getData();
                if (bundle == null) {
                    return;
                }
                String eventId = bundle.getString("eventId");
                int status = bundle.getInt("status");
                int size = bundle.getInt("size");
                int index = bundle.getInt("index");
                byte[] segment = bundle.getByteArray("segmentation");
                // Malformed segments are dropped. Example: size 3 with index 3, or a negative
                // index, returns without touching any buffer.
                if (eventId == null || size <= 0 || index < 0 || index >= size) {
                    FinAppTrace.d(TAG, "extends api segmentation result invalid");
                    return;
                }
                // The first segment of an event creates its buffer, e.g. size 3 gives three empty
                // slots that later segments fill by index.
                byte[][] segments = segmentBuffers.get(eventId);
                if (segments == null) {
                    segments = new byte[size][];
                    segmentBuffers.put(eventId, segments);
                } else if (segments.length != size) {
                    FinAppTrace.d(TAG, "extends api segmentation size mismatch");
                    return;
                }
                segments[index] = segment;

                // Merging starts when the segment with the last index arrives, so all earlier
                // segments are expected to have arrived before it.
                if (index == size - 1) {
                    Pair<IApi, ICallback> pair = pendingCallbacks.get(eventId);
                    if (pair != null && pair.second != null) {
                        ICallback callback = pair.second;
                        // A null merge result ends the call with onFail.
                        byte[] data = CommonUtilsKt.mergeSegments(segments);
                        if (null == data) {
                            callback.onFail();
                        } else {
                            FinAppTrace.d(TAG, "SEGMENTATION onSuccess");
                            try {
                                // Both ends turn text into bytes with the platform default
                                // charset. Parsing and re-serialising the JSON means text that is
                                // not a JSON object goes to the catch and fails the call.
                                String result = new String(data);
                                JSONObject jsonObject = new JSONObject(result);
                                Bundle bundle1 = new Bundle();
                                bundle1.putString("result", jsonObject.toString());
                                bundle1.putString("eventId", eventId);
                                handleResult(status, bundle1);
                            } catch (Exception e) {
                                e.printStackTrace();
                                callback.onFail();
                            } catch (OutOfMemoryError throwable) {
                                String errorMsg = "OutOfMemoryError : " + throwable.getLocalizedMessage();
                                FinAppTrace.e(TAG, errorMsg);
                                JSONObject errorMsgJson = new JSONObject();
                                try {
                                    errorMsgJson.put("error", errorMsg);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                callback.onFail(errorMsgJson);
                            }
                        }
                        // The buffer is dropped once the final segment has been handled, whether
                        // the call succeeded or failed.
                        segmentBuffers.remove(eventId);
                    } else {
                        FinAppTrace.d(TAG, "extends api invoke result callback is null");
                    }
                }
            } else {
                // Whole results carry the callback code directly in msg.what.
                handleResult(msg.what, msg.getData());
            }
        }

        // Finds the waiting callback by the bundle's eventId and calls the method chosen by the
        // code; with no bundle, no eventId or no waiting callback the reply is only logged.
        public final void handleResult(int what, Bundle data) {
            if (data == null) {
                FinAppTrace.d(TAG, "extends api invoke result data is null");
                return;
            }
            String eventId = data.getString("eventId");
            if (eventId == null) {
                FinAppTrace.d(TAG, "extends api invoke result event is null");
                return;
            }

            Pair<IApi, ICallback> pair = pendingCallbacks.get(eventId);
            if (pair != null && pair.second != null) {
                ICallback callback = pair.second;
                String result;
                JSONObject jsonObject;
                // For 16 and 17, an empty or unparsable result reaches the callback as null, and
                // assembleResult then builds an object holding only errMsg.
                switch (what) {
                    case 16: // invoke callback onSuccess
                        result = data.getString("result");
                        jsonObject = null;
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                jsonObject = new JSONObject(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        callback.onSuccess(jsonObject);
                        break;
                    case 17: //invoke callback onFail
                        result = data.getString("result");
                        jsonObject = null;
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                jsonObject = new JSONObject(result);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        callback.onFail(jsonObject);
                        break;
                    case 18: // invoke callback onCancel
                        callback.onCancel();
                        break;
                    case 19: // invoke callback startActivity
                        Intent startIntent = data.getParcelable("intent");
                        callback.startActivity(startIntent);
                        break;
                    // Starts an activity for result using the requestCode the service sent; the
                    // result returns through onActivityResult.
                    case 20:
                        Intent startForResultIntent = data.getParcelable("intent");
                        int requestCode = data.getInt("requestCode");
                        callback.startActivityForResult(startForResultIntent, requestCode);
                        break;
                    // Any other code ends the call as a failure.
                    default:
                        callback.onFail();
                }
            } else {
                FinAppTrace.d(TAG, "extends api invoke result callback is null");
            }
        }
    };
    /**
     * Lets the service ask for the connection to be renewed; the work runs on AsyncTask's serial
     * executor rather than the main thread.
     */
    public final BroadcastReceiver rebindReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.syvonix.lib.applet.ipc.FinAppAIDLService.Rebind".equals(intent.getAction())) {
                AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (sender != null) {
                            try {
                                // Code -1 re-announces replyMessenger over the existing
                                // connection, so the service can reply again without a new
                                // binding.
                                Message message = Message.obtain(handler, -1);
                                message.what = -1;
                                message.replyTo = replyMessenger;
                                sender.send(message);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                FinAppTrace.e("rebind service");
                                // A failed send here falls back to a full rebind.
                                bindRemoteService();
                            }
                        } else {
                            FinAppTrace.e("onReceive,bind service");
                            bindRemoteService();
                        }
                    }
                });
            }
        }
    };

    public static final String TAG = ApiManager2.class.getSimpleName();

    /**
     * replyMessenger and the serializer are created before binding so that sends have them, and
     * setupApis runs after the bind request. The receiver is registered with the permission from
     * broadcastPermission, so only senders holding it reach rebindReceiver.
     */
    public ApiManager2(FinAppHomeActivity activity, OnEventListener listener, AppConfig config) {
        FinAppTrace.d(TAG, "BaseApisManager create");
        this.apiMap = new HashMap<>();
        this.customApiMap = new HashMap<>();
        this.pendingCallbacks = new ConcurrentHashMap<>();
        this.segmentBuffers = new HashMap<>();
        this.activity = activity;
        this.config = config;
        replyMessenger = new Messenger(handler);
        eventSerializer = new Gson();
        bindRemoteService();
        setupApis(activity, listener);
        activity.registerReceiver(rebindReceiver, new IntentFilter("com.syvonix.lib.applet.ipc.FinAppAIDLService.Rebind"),
                CommonKt.broadcastPermission(activity), null);
    }

    @Override
    public FinAppHomeActivity getActivity() {
        return activity;
    }

    @Override
    public AppConfig getAppConfig() {
        return config;
    }

    /**
     * Adds each api to the built-in map; a null or empty list does nothing.
     */
    public void addApis(List<IApi> apis) {
        if (apis == null || apis.isEmpty()) {
            return;
        }

        for (IApi api : apis) {
            registerApi(api);
        }
    }

    /**
     * Skips null apis and those with no names, and skips empty names. A later api declaring the
     * same name replaces the earlier one.
     */
    public void registerApi(IApi api) {
        if (api == null || api.apis() == null || api.apis().length <= 0) {
            return;
        }

        String[] apiNames = api.apis();
        for (String name : apiNames) {
            if (!TextUtils.isEmpty(name)) {
                apiMap.put(name, api);
            }
        }
    }

    /**
     * Same rules as registerApi, but fills the custom map, whose apis are only reached after the
     * api checker allows the call.
     */
    public void registerApis(List<IApi> apis) {
        if (apis == null || apis.isEmpty()) {
            return;
        }

        for (IApi api : apis) {
            if (api == null || api.apis() == null || api.apis().length <= 0) {
                continue;
            }

            String[] apiNames = api.apis();
            for (String name : apiNames) {
                if (!TextUtils.isEmpty(name)) {
                    customApiMap.put(name, api);
                }
            }
        }
    }

    /**
     * Lookup order: built-in map, api checker, custom map, remote service. Every failure path ends
     * through notifyFail, so the bridge always gets a fail result for a rejected call.
     */
    public void invoke2(Event event, IBridge bridge) {
        // The app id is set before the callback is built, so handlers and the serialized event
        // both carry it.
        event.setAppId(FinAppState.finAppInfo.getAppId());
        ICallback callback = createCallback(event, bridge);
        String eventName = event.getName();
        // An invalid session stops every call, even built-in apis, before any lookup.
        if (activity.getMSessionIdInvalid()) {
            FinAppTrace.e(TAG, "invoke fail , sessionId invalid");
            notifyFail(callback, String.format("Cannot invoke extends api, session invalid, event:%s, params:%s", eventName, event.getParam().toString()));
            return;
        }
        IApi appletApi = apiMap.get(eventName);
        if (appletApi != null) {
            // The entry is stored before invoking, so a handler that answers synchronously still
            // finds and removes its own entry.
            pendingCallbacks.put(event.getId(), Pair.create(appletApi, callback));
            if (appletApi instanceof AppletApi) {
                ((AppletApi) appletApi).invoke(event.getAppId(), eventName, event.getParam(), callback);
            } else {
                appletApi.invoke(eventName, event.getParam(), callback);
            }

        } else {
            // Only names missing from the built-in map are checked; with no checker set, every
            // call passes. Example: checker reason "no permission" for "scan" fails the call with
            // "scan:fail no permission".
            ApiChecker apiChecker = FinAppState.apiChecker;
            if (apiChecker != null) {
                kotlin.Pair<Boolean, String> t = apiChecker.checkApi(eventName, event.getParam());
                if (!t.getFirst()) {
                    notifyFail(callback, String.format("%s:fail %s", eventName, t.getSecond()));
                    return;
                }
            }

            IApi customApi = customApiMap.get(eventName);
            if (customApi != null) {
                pendingCallbacks.put(event.getId(), Pair.create(customApi, callback));
                if (customApi instanceof AppletApi) {
                    ((AppletApi) customApi).invoke(event.getAppId(), eventName, event.getParam(), callback);
                } else {
                    customApi.invoke(eventName, event.getParam(), callback);
                }
            } else {
                // Without a connected service the call fails at once rather than being queued.
                if (sender == null) {
                    notifyFail(callback, String.format("Cannot invoke extends api, sender is null, event:%s, params:%s", eventName, event.getParam().toString()));
                    return;
                }
                pendingCallbacks.put(event.getId(), Pair.create(emptyApi, callback));
                // The event is serialised to JSON with Gson only to measure and split it; small
                // events are sent as a parcelable instead.
                byte[] eventData = eventSerializer.toJson(event).getBytes();
                FinAppTrace.d(TAG, "invoke bytes length : " + eventData.length + ", SEGMENTATION_SIZE : " + 209715);
                // Payloads over this many bytes go as segments with code 17 and a whole event with
                // code 16; these outgoing codes mean something different from the reply codes in
                // handleMessage.
                if (eventData.length > 209715) {
                    FinAppTrace.d(TAG, "invoke segmentation start");
                    byte[][] segments = CommonUtilsKt.splitSegments(eventData, 209715);
                    final int segmentCount = segments.length;
                    // A one-element array so the runnable can advance its position; each run sends
                    // the segment at sentIndex and moves on. Example: with three segments the runs
                    // send indexes 0, 1 and 2, and the fourth run removes itself.
                    final int[] sentIndex = new int[]{0};
                    final String eventId = event.getId();
                    // sends one segment per run, 50 ms apart, until all are sent
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (sentIndex[0] < segmentCount) {
                                final int segIndex = sentIndex[0]++;
                                Bundle bundle = new Bundle();
                                bundle.putString("eventId", eventId);
                                bundle.putInt("size", segmentCount);
                                bundle.putInt("index", segIndex);
                                bundle.putByteArray("segmentation", segments[segIndex]);
                                Message msg = Message.obtain();
                                msg.setData(bundle);
                                msg.what = 17;
                                msg.replyTo = replyMessenger;
                                try {
                                    sender.send(msg);
                                } catch (RemoteException e) {
                                    e.printStackTrace();
                                    if (e instanceof DeadObjectException) {
                                        FinAppTrace.d(TAG, "invoke segmentation mSender send exception, Bind remote service once again");
                                        pendingEvents.add(event);
                                        // Jumping to the end stops the remaining segments; the
                                        // queued event is later re-sent whole by
                                        // onServiceConnected.
                                        sentIndex[0] = segmentCount;
                                        bindRemoteService();
                                    } else {
                                        notifyFail(callback, String.format("Invoke send exception, event:%s, params:%s", eventName, event.getParam().toString()));
                                    }
                                }
                                // The next run is scheduled even after a failed send; after a
                                // dead connection it sends nothing more and stops.
                                handler.postDelayed(this, 50);
                            } else {
                                handler.removeCallbacks(this);
                            }
                        }
                    };
                    handler.post(r);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("event", event);
                    Message msg = Message.obtain();
                    msg.setData(bundle);
                    msg.what = 16;
                    msg.replyTo = replyMessenger;
                    try {
                        sender.send(msg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        if (e instanceof DeadObjectException) {
                            FinAppTrace.d(TAG, "invoke mSender send exception, Bind remote service once again");
                            // Queued for onServiceConnected, which re-sends it once the new
                            // binding is up; its callback stays in pendingCallbacks meanwhile.
                            pendingEvents.add(event);
                            bindRemoteService();
                        } else {
                            notifyFail(callback, String.format("Invoke send exception, event:%s, params:%s", eventName, event.getParam().toString()));
                        }
                    }
                }
            }
        }
    }

    // Each api may be registered under several names, so it is notified once.
    public void onCreate() {
        // Apis in apiMap are notified before those in customApiMap; an api held in both maps is
        // called once for each.
        List<IApi> apis = new ArrayList<>();
        for (Map.Entry<String, IApi> entry : apiMap.entrySet()) {
            IApi api = entry.getValue();
            if (api != null && !apis.contains(api)) {
                apis.add(api);
            }
        }
        for (IApi api : apis) {
            api.onCreate();
        }
        List<IApi> customApis = new ArrayList<>();
        for (Map.Entry<String, IApi> entry : customApiMap.entrySet()) {
            IApi api = entry.getValue();
            if (api != null && !customApis.contains(api)) {
                customApis.add(api);
            }
        }
        for (IApi api : customApis) {
            api.onCreate();
        }
    }

    /**
     * After notifying apis in the same order as onCreate, it drops all registrations and waiting
     * callbacks without calling them.
     */
    public void onDestroy() {
        List<IApi> apis = new ArrayList<>();
        for (Map.Entry<String, IApi> entry : apiMap.entrySet()) {
            IApi api = entry.getValue();
            if (api != null && !apis.contains(api)) {
                apis.add(api);
            }
        }
        for (IApi api : apis) {
            api.onDestroy();
        }
        List<IApi> customApis = new ArrayList<>();
        for (Map.Entry<String, IApi> entry : customApiMap.entrySet()) {
            IApi api = entry.getValue();
            if (api != null && !customApis.contains(api)) {
                customApis.add(api);
            }
        }
        for (IApi api : customApis) {
            api.onDestroy();
        }
        apiMap.clear();
        customApiMap.clear();
        pendingCallbacks.clear();
        // Also cancels any segment sender still posted on the handler.
        handler.removeCallbacksAndMessages(null);
        // Unbinding and unregistering here balance the bind and register calls made in the
        // constructor.
        activity.unbindService(this);
        activity.unregisterReceiver(rebindReceiver);
    }

    /**
     * Forwards the pause to each api once per map, built-in map first.
     */
    public void onPause() {
        List<IApi> apis = new ArrayList<>();
        for (Map.Entry<String, IApi> entry : apiMap.entrySet()) {
            IApi api = entry.getValue();
            if (api != null && !apis.contains(api)) {
                apis.add(api);
            }
        }
        for (IApi api : apis) {
            api.onPause();
        }
        List<IApi> customApis = new ArrayList<>();
        for (Map.Entry<String, IApi> entry : customApiMap.entrySet()) {
            IApi api = entry.getValue();
            if (api != null && !customApis.contains(api)) {
                customApis.add(api);
            }
        }
        for (IApi api : customApis) {
            api.onPause();
        }
    }

    /**
     * Forwards the resume to each api once per map, built-in map first.
     */
    public void onResume() {
        List<IApi> apis = new ArrayList<>();
        for (Map.Entry<String, IApi> entry : apiMap.entrySet()) {
            IApi api = entry.getValue();
            if (api != null && !apis.contains(api)) {
                apis.add(api);
            }
        }
        for (IApi api : apis) {
            api.onResume();
        }
        List<IApi> customApis = new ArrayList<>();
        for (Map.Entry<String, IApi> entry : customApiMap.entrySet()) {
            IApi api = entry.getValue();
            if (api != null && !customApis.contains(api)) {
                customApis.add(api);
            }
        }
        for (IApi api : customApis) {
            api.onResume();
        }
    }

    /**
     * Passes the new intent to each api once per map, built-in map first.
     */
    public void onNewIntent(Intent intent) {
        List<IApi> apis = new ArrayList<>();
        for (Map.Entry<String, IApi> entry : apiMap.entrySet()) {
            IApi api = entry.getValue();
            if (api != null && !apis.contains(api)) {
                apis.add(api);
            }
        }
        for (IApi api : apis) {
            api.onNewIntent(intent);
        }
        List<IApi> customApis = new ArrayList<>();
        for (Map.Entry<String, IApi> entry : customApiMap.entrySet()) {
            IApi api = entry.getValue();
            if (api != null && !customApis.contains(api)) {
                customApis.add(api);
            }
        }
        for (IApi api : customApis) {
            api.onNewIntent(intent);
        }
    }

    /**
     * Sets the sender used by every remote send, links the death watcher and flushes events queued
     * after a dead connection.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        FinAppTrace.d(TAG, "remote service connected");
        this.remoteBinder = service;
        sender = new Messenger(service);
        try {
            service.linkToDeath(deathRecipient, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Queued events are sent whole with code 16, however large; a failed send here fails that
        // event's callback.
        if (!pendingEvents.isEmpty()) {
            FinAppTrace.d(TAG, "service connect, invoke pending event");
            for (Event event : pendingEvents) {
                Pair<IApi, ICallback> pair = pendingCallbacks.get(event.getId());
                Bundle bundle = new Bundle();
                bundle.putParcelable("event", event);
                Message msg = Message.obtain();
                msg.setData(bundle);
                msg.what = 16;
                msg.replyTo = replyMessenger;
                try {
                    sender.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    notifyFail(pair.second, String.format("Invoke send exception, event:%s, params:%s", event.getName(), event.getParam().toString()));
                }
            }
            pendingEvents.clear();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        FinAppTrace.d(TAG, "onServiceDisconnected:" + name);
    }

    /**
     * Delivers the result locally and then forwards it to the service with code 18.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<String, Pair<IApi, ICallback>> entry : pendingCallbacks.entrySet()) {
            Pair<IApi, ICallback> pair = entry.getValue();
            IApi api = pair.first;
            // Called once per waiting entry whose api is still registered, so an api with two
            // waiting calls receives the result twice, each with its own callback.
            if (api != null && api.apis() != null && (apiMap.containsValue(api) || customApiMap.containsValue(api))) {
                api.onActivityResult(requestCode, resultCode, data, pair.second);
            }
        }
        // Without a connection the result only reaches local apis.
        if (sender == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("requestCode", requestCode);
        bundle.putInt("resultCode", resultCode);
        bundle.putParcelable("intent", data);
        Message msg = Message.obtain();
        msg.setData(bundle);
        msg.what = 18;
        msg.replyTo = replyMessenger;
        try {
            sender.send(msg);
        } catch (RemoteException e) {
            // fail the callbacks that wait for the remote service
            Iterator<Map.Entry<String, Pair<IApi, ICallback>>> iterator = pendingCallbacks.entrySet().iterator();
            while (iterator.hasNext()) {
                Pair<IApi, ICallback> pair = iterator.next().getValue();
                if (pair != null) {
                    IApi api = pair.first;
                    // Only entries waiting on the service are failed and removed; local entries
                    // and entries with no callback stay.
                    if (!apiMap.containsValue(api) && !customApiMap.containsValue(api)) {
                        ICallback callback = pair.second;
                        if (callback != null) {
                            notifyFail(callback, String.format("onActivityResult send exception, requestCode:%s, resultCode:%s", requestCode, resultCode));
                            iterator.remove();
                        }
                    }
                }
            }
            // Only a dead connection triggers a rebind; other send errors just fail the waiting
            // remote calls.
            if (e instanceof DeadObjectException) {
                FinAppTrace.d(TAG, "onActivityResult mSender send exception, Bind remote service once again");
                bindRemoteService();
            }
        }
    }

    /**
     * Returns null here; bindRemoteService uses the result as the service class of its intent.
     */
    public Class getServiceClass() {
        return null;
    }

    /**
     * Builds the callback that invoke2 registers and passes to handlers; it holds the event and
     * bridge for the reply.
     */
    public ApiCallback createCallback(Event event, IBridge bridge) {
        return new ApiCallback(event, bridge);
    }


    /**
     * Built-in apis take priority over custom ones, the api checker is not consulted, and only
     * ApiHandlerBase handlers give a value; any other case returns null.
     */
    public String getSyncResult(Event event) throws JSONException {
        String name = event.getName();
        Pair pair;
        IApi appletApi = apiMap.get(name);
        if (appletApi != null) {
            pair = Pair.create(appletApi, null);

        } else {
            IApi customApi = customApiMap.get(name);
            if (customApi != null) {
                pair = Pair.create(customApi, null);

            } else {
                return null;
            }
        }

        // The pair's callback is always null here, so only its api is used.
        if (pair.first instanceof ApiHandlerBase) {
            return ((ApiHandlerBase) pair.first).invokeSync(name, event.getParam());
        }

        return null;
    }

    /**
     * Puts msg under errMsg and calls onFail; with an ApiCallback, assembleResult prefixes it with
     * "name:fail " unless it already starts that way.
     */
    public void notifyFail(ICallback callback, String msg) {
        FinAppTrace.d(TAG, msg);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("errMsg", msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.onFail(jsonObject);
    }

    /**
     * Binds with BIND_AUTO_CREATE so the service is created if needed; any Throwable from
     * bindService is only printed, leaving sender unchanged.
     */
    public final void bindRemoteService() {
        FinAppTrace.d(TAG, "bindRemoteService");
        Intent intent = new Intent(activity, getServiceClass());
        try {
            activity.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty here; the constructor calls it once, after requesting the bind, with the same activity
     * and listener.
     */
    public void setupApis(FinAppHomeActivity activity, OnEventListener listener) {

    }

    /**
     * Ends a call by removing its pending entry and sending a JSON result through the bridge; with
     * a null bridge only the removal happens.
     */
    public class ApiCallback implements ICallback {

        public Event event;
        public IBridge bridge;

        public ApiCallback(Event event, IBridge bridge) {
            this.event = event;
            this.bridge = bridge;
        }

        @Override
        public void onCancel() {
            onCancel(null);
        }

        @Override
        public void onCancel(JSONObject result) {
            // Removing first means a later reply for the same event id finds no callback and is
            // only logged.
            pendingCallbacks.remove(event.getId());
            if (bridge != null) {
                sendResult(bridge, event.getCallbackId(), assembleResult(result, event.getName(), "cancel"));
            }
        }

        @Override
        public void onFail() {
            onFail(null);
        }

        @Override
        public void onFail(JSONObject result) {
            pendingCallbacks.remove(event.getId());
            if (bridge != null) {
                sendResult(bridge, event.getCallbackId(), assembleResult(result, event.getName(), "fail"));
            }
        }

        @Override
        public void onSuccess(JSONObject result) {
            pendingCallbacks.remove(event.getId());
            if (bridge != null) {
                sendResult(bridge, event.getCallbackId(), assembleResult(result, event.getName(), "ok"));
            }
        }

        /**
         * If no activity can handle the intent, the call ends as a failure; otherwise the pending
         * entry stays for a later result.
         */
        @Override
        public void startActivity(Intent intent) {
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                onFail();
            }
        }

        /**
         * Same resolve check; requestCode is passed unchanged, so the result returns through
         * onActivityResult with that code.
         */
        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                onFail();
            }
        }

        /**
         * Ensures errMsg begins with "name:status". Example: name "scan", status "fail", errMsg
         * "denied" gives "scan:fail denied"; no errMsg gives "scan:fail"; "scan:fail denied" is
         * left as it is.
         */
        public final String assembleResult(JSONObject result, String name, String status) {
            if (result == null) {
                result = new JSONObject();
            }
            try {
                if (!result.has("errMsg")) {
                    result.put("errMsg", String.format("%s:%s", name, status));
                } else {
                    String errMsg = result.getString("errMsg");
                    // The prefix check keeps a message from notifyFail or the checker that already
                    // starts with the name and status from being prefixed twice.
                    if (!errMsg.startsWith(name + ":" + status)) {
                        result.put("errMsg", String.format("%s:%s %s", name, status, errMsg));
                    }
                }
            } catch (JSONException e) {
                FinAppTrace.e("Api", "assemble result exception!");
            }

            return result.toString();
        }

        /**
         * Hands the result text to the bridge under the event's callback id.
         */
        public void sendResult(IBridge lister, String callbackId, String result) {
            lister.callback(callbackId, result);
        }
    }
}
