package com.amap.api.maps.model;

/**
 * Stand-in for AMap's MyLocationStyle (called members only): how often the blue dot is located
 * (ms) and how the map follows it. Types as AMap numbers them: 0 show (locate once), 1 locate
 * (once, camera moves there), 2 follow, 3 map rotate, 4 location rotate (default; 2-4 keep
 * locating and keep the camera on the dot), 5-7 the same without moving the camera.
 */
public final class MyLocationStyle {
    private long interval = 2000;
    /**
     * No type turns the map or the dot here, unlike AMap's rotate types.
     */
    private int myLocationType = 4;

    public MyLocationStyle interval(long interval) {
        this.interval = interval;
        return this;
    }

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    public long getInterval() {
        return interval;
    }

    public int getMyLocationType() {
        return myLocationType;
    }

    /** Types 0 and 1 take a single fix. */
    public boolean locatesOnce() {
        return myLocationType <= 1;
    }

    /** Types 1 to 4 move the camera onto each fix. */
    public boolean centersCamera() {
        return myLocationType >= 1 && myLocationType <= 4;
    }
}
