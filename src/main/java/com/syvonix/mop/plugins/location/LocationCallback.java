/*
 * Receives either a location fix or a failure from a location request.
 */
package com.syvonix.mop.plugins.location;

import android.location.Location;

public interface LocationCallback {
    void onLocationReceived(Location location);

    void onLocationFailed();
}
