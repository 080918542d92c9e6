package com.syvonix.mop.plugins.location.smartlocation;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.syvonix.mop.plugins.location.smartlocation.geofencing.model.GeofenceModel;
import com.syvonix.mop.plugins.location.smartlocation.location.providers.LocationGooglePlayServicesProvider;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for smart-location-lib's SmartLocation (called members only). As in the library, the
 * location provider and the geofences belong to the context: SmartLocation.with(context) later
 * reaches (and stops) what another SmartLocation of the same context started.
 */
public class SmartLocation {

    private static final Map<Context, LocationGooglePlayServicesProvider> LOCATION = new WeakHashMap<>();
    private static final Map<Context, Geofencer> GEOFENCING = new WeakHashMap<>();

    private final Context context;
    private final boolean logging;

    private SmartLocation(Context context, boolean logging) {
        this.context = context;
        this.logging = logging;
    }

    public static SmartLocation with(Context context) {
        return new Builder(context).build();
    }

    /** The context's provider; a Google Play services one (with a LocationManager fallback) at first. */
    public LocationControl location() {
        synchronized (LOCATION) {
            LocationGooglePlayServicesProvider provider = LOCATION.get(context);
            if (provider == null) {
                provider = new LocationGooglePlayServicesProvider();
                LOCATION.put(context, provider);
            }
            return new LocationControl(provider);
        }
    }

    /** Makes the given provider the context's one, stopping the one before. */
    public LocationControl location(LocationGooglePlayServicesProvider provider) {
        synchronized (LOCATION) {
            // Unlike smart-location-lib, whose LocationControl keeps the first provider stored for
            // a context and ignores any provider passed later, this stub puts the given provider
            // in its place and stops the one it replaces, so updates started through the old
            // provider end here.
            LocationGooglePlayServicesProvider old = LOCATION.put(context, provider);
            if (old != null && old != provider) {
                old.stop();
            }
            return new LocationControl(provider);
        }
    }

    public GeofencingControl geofencing() {
        synchronized (GEOFENCING) {
            Geofencer geofencer = GEOFENCING.get(context);
            if (geofencer == null) {
                geofencer = new Geofencer(context);
                GEOFENCING.put(context, geofencer);
            }
            geofencer.setLogging(logging);
            return new GeofencingControl(geofencer);
        }
    }

    static void log(boolean logging, String message) {
        if (logging) {
            Log.d("SmartLocation", message);
        }
    }

    public static class Builder {
        private final Context context;
        private boolean logging;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder logging(boolean logging) {
            this.logging = logging;
            return this;
        }

        public SmartLocation build() {
            return new SmartLocation(context, logging);
        }
    }

    public class LocationControl {
        private final LocationGooglePlayServicesProvider provider;

        LocationControl(LocationGooglePlayServicesProvider provider) {
            this.provider = provider;
            provider.init(context, logging);
        }

        /** The provider's latest fix, else the platform's newest last known location, else null. */
        public Location getLastLocation() {
            return provider.getLastLocation();
        }

        public void start(LocationUpdateListener listener) {
            provider.start(listener);
        }

        public void stop() {
            provider.stop();
        }
    }

    public class GeofencingControl {
        private final Geofencer geofencer;

        GeofencingControl(Geofencer geofencer) {
            this.geofencer = geofencer;
        }

        public GeofencingControl add(GeofenceModel geofence) {
            geofencer.add(geofence);
            return this;
        }

        public void start(GeofenceListener listener) {
            geofencer.start(listener);
        }

        public void stop() {
            geofencer.stop();
        }
    }
}
