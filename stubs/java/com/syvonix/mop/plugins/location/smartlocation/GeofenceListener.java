package com.syvonix.mop.plugins.location.smartlocation;

import com.syvonix.mop.plugins.location.smartlocation.geofencing.utils.TransitionGeofence;

/**
 * Stand-in for smart-location-lib's geofencing listener (called members only); called on the
 * main thread when a fence is entered, left or dwelt in.
 */
public interface GeofenceListener {
    void onGeofenceTransition(TransitionGeofence transition);
}
