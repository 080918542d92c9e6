package com.amap.api.maps.model;

/**
 * Stand-in for AMap's Marker (called members only): a marker on the plain map view; remove() takes
 * it off the map it was added to.
 */
public final class Marker {
    /** What a marker calls back to when it is removed; the map that shows it. */
    public interface Owner {
        void removeMarker(Marker marker);
    }

    private final Owner owner;
    private final MarkerOptions options;

    public Marker(Owner owner, MarkerOptions options) {
        this.owner = owner;
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public void remove() {
        owner.removeMarker(this);
    }
}
