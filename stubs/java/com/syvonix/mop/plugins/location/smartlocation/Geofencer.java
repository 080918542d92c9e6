package com.syvonix.mop.plugins.location.smartlocation;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.syvonix.mop.plugins.location.smartlocation.geofencing.model.GeofenceModel;
import com.syvonix.mop.plugins.location.smartlocation.geofencing.utils.TransitionGeofence;
import com.syvonix.mop.plugins.location.smartlocation.location.providers.LocationGooglePlayServicesProvider;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the smart-location-lib stand-in: the geofences of one context. They are watched by the
 * GeofencingClient of Google Play services or, where those are missing, by LocationManager
 * proximity alerts; both report through a broadcast to this app only.
 */
final class Geofencer {
    private static final String EXTRA_ID = "smartlocation.geofence.id";

    private final Context context;
    private final String action;
    private final Map<String, GeofenceModel> fences = new LinkedHashMap<>();
    private final List<PendingIntent> alerts = new ArrayList<>();
    private boolean logging;
    private GeofenceListener listener;
    private BroadcastReceiver receiver;
    private GeofencingClient client;
    private PendingIntent clientIntent;

    Geofencer(Context context) {
        this.context = context;
        this.action = context.getPackageName() + ".smartlocation.GEOFENCE";
    }

    void setLogging(boolean logging) {
        this.logging = logging;
    }

    void add(GeofenceModel fence) {
        fences.put(fence.getRequestId(), fence);
        if (receiver != null) {
            watch(java.util.Collections.singletonList(fence));
        }
    }

    void start(GeofenceListener listener) {
        this.listener = listener;
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onTransition(intent);
            }
        };
        ContextCompat.registerReceiver(context, receiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
        watch(new ArrayList<>(fences.values()));
    }

    void stop() {
        if (receiver == null) {
            return;
        }
        context.unregisterReceiver(receiver);
        receiver = null;
        listener = null;
        if (client != null && clientIntent != null) {
            client.removeGeofences(clientIntent);
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (PendingIntent alert : alerts) {
            if (manager != null) {
                manager.removeProximityAlert(alert);
            }
        }
        alerts.clear();
    }

    private static int mutableFlag() {
        // The sender adds the transition to the intent, so it must stay mutable.
        return Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
    }

    private void watch(List<GeofenceModel> list) {
        if (list.isEmpty()) {
            return;
        }
        try {
            if (LocationGooglePlayServicesProvider.isPlayServicesAvailable(context)) {
                GeofencingRequest.Builder request = new GeofencingRequest.Builder()
                        .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
                for (GeofenceModel fence : list) {
                    request.addGeofence(fence.toGeofence());
                }
                if (clientIntent == null) {
                    clientIntent = PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
                            PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag());
                    client = LocationServices.getGeofencingClient(context);
                }
                client.addGeofences(request.build(), clientIntent)
                        .addOnFailureListener(e -> SmartLocation.log(logging, "geofences not added: " + e));
            } else {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (manager == null) {
                    return;
                }
                for (GeofenceModel fence : list) {
                    Intent intent = new Intent(action).setPackage(context.getPackageName()).putExtra(EXTRA_ID, fence.getRequestId());
                    PendingIntent alert = PendingIntent.getBroadcast(context, fence.getRequestId().hashCode(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag());
                    manager.addProximityAlert(fence.getLatitude(), fence.getLongitude(), fence.getRadius(), -1, alert);
                    alerts.add(alert);
                }
            }
        } catch (SecurityException e) {
            SmartLocation.log(logging, "no location permission for geofences: " + e.getMessage());
        }
    }

    private void onTransition(Intent intent) {
        GeofenceListener l = listener;
        if (l == null) {
            return;
        }
        if (intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) {
            GeofenceModel fence = fences.get(intent.getStringExtra(EXTRA_ID));
            int transition = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
                    ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (fence != null && (fence.getTransition() & transition) != 0) {
                l.onGeofenceTransition(new TransitionGeofence(fence, transition));
            }
            return;
        }
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            SmartLocation.log(logging, "geofencing error " + (event == null ? "" : event.getErrorCode()));
            return;
        }
        List<Geofence> triggering = event.getTriggeringGeofences();
        if (triggering == null) {
            return;
        }
        for (Geofence geofence : triggering) {
            GeofenceModel fence = fences.get(geofence.getRequestId());
            if (fence != null) {
                l.onGeofenceTransition(new TransitionGeofence(fence, event.getGeofenceTransition()));
            }
        }
    }
}
