package com.syvonix.mop.plugins.location.smartlocation.geofencing.model;

import com.google.android.gms.location.Geofence;

/**
 * Stand-in for smart-location-lib's GeofenceModel (called members only): a circular fence that
 * never expires, watched for the transitions in its mask (Geofence.GEOFENCE_TRANSITION_ENTER 1,
 * EXIT 2, DWELL 4; a dwell counts at once).
 */
public class GeofenceModel {
    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transition;

    private GeofenceModel(Builder builder) {
        requestId = builder.requestId;
        latitude = builder.latitude;
        longitude = builder.longitude;
        radius = builder.radius;
        transition = builder.transition;
    }

    public String getRequestId() {
        return requestId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }

    public int getTransition() {
        return transition;
    }

    public Geofence toGeofence() {
        Geofence.Builder builder = new Geofence.Builder()
                .setRequestId(requestId)
                .setCircularRegion(latitude, longitude, radius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .setTransitionTypes(transition);
        if ((transition & Geofence.GEOFENCE_TRANSITION_DWELL) != 0) {
            builder.setLoiteringDelay(0);
        }
        return builder.build();
    }

    public static class Builder {
        private final String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transition = Geofence.GEOFENCE_TRANSITION_ENTER;

        public Builder(String requestId) {
            this.requestId = requestId;
        }

        public Builder setTransition(int transition) {
            this.transition = transition;
            return this;
        }

        public Builder setLatitude(double latitude) {
            this.latitude = latitude;
            return this;
        }

        public Builder setLongitude(double longitude) {
            this.longitude = longitude;
            return this;
        }

        public Builder setRadius(float radius) {
            this.radius = radius;
            return this;
        }

        public GeofenceModel build() {
            if (requestId == null) {
                throw new IllegalArgumentException("a geofence needs an id");
            }
            if (radius <= 0) {
                throw new IllegalArgumentException("a geofence needs a radius above 0");
            }
            return new GeofenceModel(this);
        }
    }
}
