package com.amap.api.maps.model;

/**
 * Stand-in for AMap's CameraPosition (called members only): where the map looks, at which zoom
 * (3..20), tilt and bearing (degrees).
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
