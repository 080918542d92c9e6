package com.amap.api.maps;

/**
 * Stand-in for AMap's UiSettings (called members only): whether the map view draws its own
 * zoom buttons (bottom right) and my-location button (bottom left). AMap shows the zoom buttons
 * by default and hides the location button.
 */
public final class UiSettings {
    private final Runnable onChange;
    private boolean myLocationButtonEnabled = false;
    private boolean zoomControlsEnabled = true;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        onChange.run();
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        onChange.run();
    }
}
