/*
 * Keeps the camera, markers, listeners and latest fix in memory, and calls MapView.invalidate
 * whenever one of them changes. Platform location updates run only between MapView.onResume and
 * onPause, and only while location is enabled. The AMap SDK locates through its own location
 * service; this stub takes fixes straight from the GPS and network providers.
 */
package com.amap.api.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's AMap (called members only): the state of a plain MapView (camera, markers,
 * the user's location) and its listeners. The user's location comes from the platform
 * LocationManager (GPS and network providers) while location is enabled and the view is resumed.
 */
public final class AMap implements Marker.Owner {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    static final float MIN_ZOOM = 3f;
    static final float MAX_ZOOM = 20f;

    private final Context context;
    private final MapView view;
    private final UiSettings uiSettings;
    private final List<Marker> markers = new ArrayList<>();
    // AMap opens on Beijing at zoom 10 until the camera is moved.
    private CameraPosition camera = new CameraPosition(new LatLng(39.90923, 116.397428), 10f, 0f, 0f);
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private boolean myLocationEnabled;
    private boolean resumed;
    private boolean locating;
    private Location myLocation;
    private OnMapClickListener onMapClickListener;
    private OnMyLocationChangeListener onMyLocationChangeListener;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocationFix(location);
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

    AMap(Context context, MapView view) {
        this.context = context;
        this.view = view;
        this.uiSettings = new UiSettings(view::invalidate);
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera));
    }

    /** The plain view has no animation: the camera goes straight to the new position. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    @Override
    public void removeMarker(Marker marker) {
        if (markers.remove(marker)) {
            view.invalidate();
        }
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (myLocationEnabled == enabled) {
            return;
        }
        myLocationEnabled = enabled;
        if (enabled) {
            startLocating();
        } else {
            stopLocating();
            view.invalidate();
        }
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        // A new style (often set once the location permission is granted) starts locating again.
        if (myLocationEnabled) {
            startLocating();
        }
    }

    /** The latest fix, or null until one arrives. */
    public Location getMyLocation() {
        return myLocation;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        onMyLocationChangeListener = listener;
    }

    List<Marker> markers() {
        return markers;
    }

    void setCamera(CameraPosition position) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        double latitude = Math.max(-85.0, Math.min(85.0, position.target.latitude));
        double longitude = ((position.target.longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        camera = new CameraPosition(new LatLng(latitude, longitude), zoom, position.tilt, position.bearing);
        view.invalidate();
    }

    void click(LatLng latLng) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(latLng);
        }
    }

    /** The location button: turns location on and, once there is a fix, moves onto it. */
    void locateButton() {
        setMyLocationEnabled(true);
        if (myLocation != null) {
            moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
        }
    }

    void onResume() {
        resumed = true;
        if (myLocationEnabled) {
            startLocating();
        }
    }

    void onPause() {
        resumed = false;
        stopLocating();
    }

    void onDestroy() {
        resumed = false;
        stopLocating();
        markers.clear();
        onMapClickListener = null;
        onMyLocationChangeListener = null;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void startLocating() {
        stopLocating();
        if (!resumed || !myLocationEnabled) {
            return;
        }
        LocationManager manager = locationManager();
        if (manager == null) {
            return;
        }
        try {
            for (String provider : manager.getProviders(true)) {
                if (!LocationManager.GPS_PROVIDER.equals(provider) && !LocationManager.NETWORK_PROVIDER.equals(provider)) {
                    continue;
                }
                if (myLocationStyle.locatesOnce()) {
                    manager.requestSingleUpdate(provider, locationListener, Looper.getMainLooper());
                } else {
                    manager.requestLocationUpdates(provider, myLocationStyle.getInterval(), 0f, locationListener, Looper.getMainLooper());
                }
                locating = true;
            }
        } catch (SecurityException e) {
            // No location permission yet: setting the style again after the grant starts over.
            stopLocating();
        }
    }

    private void stopLocating() {
        if (!locating) {
            return;
        }
        locating = false;
        LocationManager manager = locationManager();
        if (manager != null) {
            manager.removeUpdates(locationListener);
        }
    }

    private void onLocationFix(Location location) {
        if (!myLocationEnabled) {
            return;
        }
        myLocation = location;
        if (myLocationStyle.locatesOnce()) {
            stopLocating();
        }
        // Types 3 and 4 act like type 2 here: the camera only moves onto the fix and its bearing
        // is kept. The AMap SDK also turns the map or the blue dot with the device's heading for
        // these types.
        if (myLocationStyle.centersCamera()) {
            moveCamera(CameraUpdateFactory.changeLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        } else {
            view.invalidate();
        }
        if (onMyLocationChangeListener != null) {
            onMyLocationChangeListener.onMyLocationChange(location);
        }
    }
}
