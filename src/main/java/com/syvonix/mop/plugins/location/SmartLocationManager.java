/*
 * Gets a location through the SmartLocation library's Google Play services provider, with a 30
 * second main-thread timeout that falls back to the library's last cached location. start stores
 * the callback, starts location updates and a fixed geofence, and schedules the timeout. Whichever
 * comes first, an update or the timeout, stops the updates and reports the cached or received
 * location, or a failure, to the stored callback. The timeoutPosted flag keeps at most one timeout
 * queued and lets cancelTimeout skip removal when nothing is pending. Geofence transitions are
 * only logged.
 */
package com.syvonix.mop.plugins.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.mop.plugins.location.smartlocation.GeofenceListener;
import com.syvonix.mop.plugins.location.smartlocation.LocationUpdateListener;
import com.syvonix.mop.plugins.location.smartlocation.SmartLocation;
import com.syvonix.mop.plugins.location.smartlocation.geofencing.model.GeofenceModel;
import com.syvonix.mop.plugins.location.smartlocation.geofencing.utils.TransitionGeofence;
import com.syvonix.mop.plugins.location.smartlocation.location.providers.LocationGooglePlayServicesProvider;
import com.google.android.gms.location.Geofence;

public final class SmartLocationManager implements LocationUpdateListener, GeofenceListener {

    private LocationCallback callback;

    private final Context context;
    private final Handler mainHandler;
    private boolean timeoutPosted;
    private final Runnable timeoutRunnable;
    private LocationGooglePlayServicesProvider resultHandler;


    /**
     * Maps a transition code to a log word. 1 and 2 are Geofence's enter and exit codes, and any
     * other value is logged as dwell.
     */
    private String transitionName(int transitionType) {

    switch (transitionType) {
        case 1: return "enter";
        case 2: return "exit";
        default: return "dwell";
        }
    }

    /**
     * Returns the library's last known location, or null if it has none, logging the coordinates
     * to six decimals when present.
     */
    private final Location getCachedLocation() {
    SmartLocation.LocationControl locationControl = SmartLocation.with(this.context).location();
    Location location = locationControl.getLastLocation();
    Location it = location;
    if (it != null) {
        Double latitude = it.getLatitude();
        Double  longitude = it.getLongitude();
        Object[] coords = {latitude, longitude};
        String result = String.format("[From Cache] Latitude %.6f, Longitude %.6f",coords);
        FinAppTrace.d("SmartLocationManager",result);

    }

    return it;
    }

    /**
     * Runs on the main thread from timeoutRunnable. Updates are stopped first, and then the cached
     * fix or a failure is reported; with no callback stored, nothing is reported.
     */
    private final void onTimeout(){
        FinAppTrace.d("SmartLocationManager", "onLocationUpdatedTimeout");
        this.stopUpdates();
        Location location = this.getCachedLocation();
        if (location == null) {
            if (this.callback != null) {
                this.callback.onLocationFailed();
            }
        } else if (this.callback != null) {
            this.callback.onLocationReceived(location);
        }
    }

    /**
     * Repeated starts do not stack timeouts. Two starts 10 s apart leave one timeout, which fires
     * 30 s after the first start.
     */
    private final void scheduleTimeout(){
        if (this.timeoutPosted) return;
        else this.mainHandler.postDelayed((Runnable) this.timeoutRunnable, 30000L);
        this.timeoutPosted = true;
    }

    private final void stopUpdates() {
        SmartLocation.with(this.context).location().stop();
        SmartLocation.with(this.context).geofencing().stop();
    }

    private final void cancelTimeout() {
        if (!this.timeoutPosted) return;
        else {
            this.mainHandler.removeCallbacks(this.timeoutRunnable);
            this.timeoutPosted = false;
        }
    }

    /**
     * Stops updates and drops any pending timeout without invoking the callback.
     */
    public final void stop() {
        this.stopUpdates();
        this.cancelTimeout();
    }

    /**
     * Does nothing if start has not created a provider yet.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
        if (this.resultHandler != null) this.resultHandler.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLocationUpdated(Location location) {
        // The timeout is cancelled first so it cannot report a second result after this one.
        this.cancelTimeout();
        this.stopUpdates();
        if (location == null) {
            Location cachedLocation = this.getCachedLocation();
            if (cachedLocation == null) {
                if (this.callback != null) {
                    this.callback.onLocationFailed();
                }
            } else if (this.callback != null) {
                this.callback.onLocationReceived(cachedLocation);
            }
        } else if (this.callback != null) {
            this.callback.onLocationReceived(location);
        }

    }

    /**
     * Replaces any earlier callback, so a request still running from a previous start reports to
     * the new one.
     */
    public final void start(LocationCallback callback) {
        this.callback = callback;
        this.resultHandler = new LocationGooglePlayServicesProvider();
        if (this.resultHandler != null) this.resultHandler.setCheckLocationSettings(true);
        SmartLocation smartLocation = new SmartLocation.Builder(this.context).logging(true).build();
        smartLocation.location(this.resultHandler).start(this);
        // The fence has id 1, transition code 1 (enter), fixed coordinates and a 500 m radius. Its
        // transitions only reach the log.
        GeofenceModel fence = (new GeofenceModel.Builder("1")).setTransition(1).setLatitude(39.47453120000001).setLongitude(-0.358065799999963).setRadius(500.0F).build();
        smartLocation.geofencing().add(fence).start(this);
        this.scheduleTimeout();
    }

    @Override
    public void onGeofenceTransition(TransitionGeofence geofenceTransition) {
        String message;
        String identifier = null;
        if (geofenceTransition == null) {
            message="Null geofence";
        }
        else {
            // Produces for example "Transition enter for Geofence with id = 1". A missing model or
            // request id is appended as "null".
            StringBuilder builder=(new StringBuilder()).append("Transition ").append(this.transitionName(geofenceTransition.getTransitionType())).append(" for Geofence with id = ");
            GeofenceModel geofence=geofenceTransition.getGeofenceModel();
            if(geofence!=null) {
                Geofence geofenceRef = geofence.toGeofence();
                if (geofenceRef != null) {
                    identifier = geofenceRef.getRequestId();
                }
            }
            message = builder.append(identifier).toString();
        }
        FinAppTrace.d("SmartLocationManager", message);
    }

    private static final class Companion {
        private Companion() {
        }
    }

    static {
        new Companion();
    }

    /**
     * The timeout runnable is created once and reused, so removeCallbacks in cancelTimeout can
     * find it.
     */
    public SmartLocationManager(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.timeoutRunnable = new Runnable() {

            public final void run() {
                // The flag is reset before onTimeout, so a start from its callback schedules a new
                // timeout.
                timeoutPosted = false;
                SmartLocationManager.this.onTimeout();
            }
        };

        // Log the cached location, if there is one
        this.getCachedLocation();
    }
}
