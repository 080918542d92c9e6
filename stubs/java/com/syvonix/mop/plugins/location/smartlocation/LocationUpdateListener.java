package com.syvonix.mop.plugins.location.smartlocation;

import android.location.Location;

/**
 * Stand-in for smart-location-lib's location listener (called members only); called on the main
 * thread with each new fix.
 */
public interface LocationUpdateListener {
    void onLocationUpdated(Location location);
}
