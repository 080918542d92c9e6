/*
 * start stops any earlier run before choosing a path, and deliver drops fixes once running is
 * false, so callbacks that arrive after stop reach no listener; when the settings dialog is shown,
 * the run resumes or stops only when its answer is passed to onActivityResult.
 */
package com.syvonix.mop.plugins.location.smartlocation.location.providers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.syvonix.mop.plugins.location.smartlocation.LocationUpdateListener;

/**
 * Stand-in for smart-location-lib's LocationGooglePlayServicesProvider (called members only):
 * continuous fixes (every 2.5 s, balanced power) from the fused provider of Google Play services,
 * or, where those are missing, from the platform LocationManager (GPS and network). With
 * checkLocationSettings, the fused path first asks Play services whether the location settings
 * suffice and, if they can be fixed, shows their dialog from the activity; its answer comes back
 * through onActivityResult.
 */
public class LocationGooglePlayServicesProvider {

    public static final int REQUEST_CHECK_SETTINGS = 20001;
    private static final long INTERVAL_MS = 2500;

    private Context context;
    private boolean logging;
    private boolean checkLocationSettings;
    private LocationUpdateListener listener;
    private Location lastLocation;
    private boolean running;
    private FusedLocationProviderClient fused;
    private LocationCallback fusedCallback;
    private LocationListener managerListener;

    public LocationGooglePlayServicesProvider() {
    }

    /** Whether Google Play services can be used here (installed, current, declared by the app). */
    public static boolean isPlayServicesAvailable(Context context) {
        try {
            return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public void setCheckLocationSettings(boolean checkLocationSettings) {
        this.checkLocationSettings = checkLocationSettings;
    }

    /**
     * Takes a logging flag, unlike the library's init, which takes a Logger.
     */
    public void init(Context context, boolean logging) {
        this.context = context;
        this.logging = logging;
    }

    /**
     * Takes only a listener, unlike the library's start, which also takes location parameters and
     * a single-update flag, so interval and accuracy are fixed in this stub.
     */
    public void start(LocationUpdateListener listener) {
        stop();
        this.listener = listener;
        running = true;
        // The library's plain Google Play services provider does not itself fall back to
        // LocationManager; that fallback belongs to a separate provider class there.
        if (!isPlayServicesAvailable(context)) {
            log("Google Play services missing, using LocationManager");
            startManager();
        } else if (checkLocationSettings) {
            LocationSettingsRequest request = new LocationSettingsRequest.Builder().addLocationRequest(request()).build();
            LocationServices.getSettingsClient(context).checkLocationSettings(request)
                    .addOnSuccessListener(response -> startFused())
                    .addOnFailureListener(e -> {
                        if (e instanceof ResolvableApiException && context instanceof Activity) {
                            try {
                                log("location settings need a change, asking the user");
                                ((ResolvableApiException) e).startResolutionForResult((Activity) context, REQUEST_CHECK_SETTINGS);
                                return;
                            } catch (IntentSender.SendIntentException ignored) {
                            }
                        }
                        log("location settings can't be checked or fixed: " + e);
                        startFused();
                    });
        } else {
            startFused();
        }
    }

    public void stop() {
        running = false;
        if (fused != null && fusedCallback != null) {
            fused.removeLocationUpdates(fusedCallback);
        }
        fusedCallback = null;
        if (managerListener != null) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                manager.removeUpdates(managerListener);
            }
            managerListener = null;
        }
    }

    public Location getLastLocation() {
        if (lastLocation != null) {
            return lastLocation;
        }
        LocationManager manager = context == null ? null : (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        for (String provider : manager.getProviders(false)) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // No permission for this provider.
            }
        }
        return newest;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CHECK_SETTINGS) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && running) {
            log("location settings changed by the user");
            startFused();
        } else {
            log("the user kept the location settings");
            stop();
        }
    }

    private LocationRequest request() {
        return new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, INTERVAL_MS).build();
    }

    private void deliver(Location location) {
        lastLocation = location;
        if (running && listener != null) {
            listener.onLocationUpdated(location);
        }
    }

    private void startFused() {
        if (!running) {
            return;
        }
        fused = LocationServices.getFusedLocationProviderClient(context);
        fusedCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                Location location = result.getLastLocation();
                if (location != null) {
                    deliver(location);
                }
            }
        };
        try {
            fused.requestLocationUpdates(request(), fusedCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            log("no location permission: " + e.getMessage());
            fusedCallback = null;
        }
    }

    private void startManager() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        managerListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                deliver(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            for (String provider : manager.getProviders(true)) {
                if (LocationManager.GPS_PROVIDER.equals(provider) || LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    manager.requestLocationUpdates(provider, INTERVAL_MS, 0f, managerListener, Looper.getMainLooper());
                }
            }
        } catch (SecurityException e) {
            log("no location permission: " + e.getMessage());
            manager.removeUpdates(managerListener);
            managerListener = null;
        }
    }

    private void log(String message) {
        if (logging) {
            Log.d("SmartLocation", message);
        }
    }
}
