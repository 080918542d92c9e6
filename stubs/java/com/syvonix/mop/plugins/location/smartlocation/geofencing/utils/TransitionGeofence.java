package com.syvonix.mop.plugins.location.smartlocation.geofencing.utils;

import com.syvonix.mop.plugins.location.smartlocation.geofencing.model.GeofenceModel;

/**
 * Stand-in for smart-location-lib's TransitionGeofence (called members only): which fence saw
 * which transition (Geofence.GEOFENCE_TRANSITION_ENTER 1, EXIT 2, DWELL 4).
 */
public class TransitionGeofence {
    private final GeofenceModel geofenceModel;
    private final int transitionType;

    public TransitionGeofence(GeofenceModel geofenceModel, int transitionType) {
        this.geofenceModel = geofenceModel;
        this.transitionType = transitionType;
    }

    public GeofenceModel getGeofenceModel() {
        return geofenceModel;
    }

    public int getTransitionType() {
        return transitionType;
    }
}
