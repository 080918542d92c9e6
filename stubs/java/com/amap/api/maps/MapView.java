/*
 * Draws a tile grid but no map imagery, unlike the AMap SDK, which loads its map data over the
 * network. The camera, markers and fix live in AMap; this view projects them with the Web Mercator
 * helpers below and turns touches into pans, button actions or map clicks.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

/**
 * Stand-in for AMap's MapView (called members only): a plain map without map data. It draws the
 * Web Mercator tile grid of the current camera, the markers, the user's location and, as
 * UiSettings asks, zoom and location buttons. Dragging pans the map, a tap reports the LatLng
 * under the finger to the OnMapClickListener.
 */
public class MapView extends View {

    private static final String KEY_LATITUDE = "amap.camera.latitude";
    private static final String KEY_LONGITUDE = "amap.camera.longitude";
    private static final String KEY_ZOOM = "amap.camera.zoom";
    private static final double EARTH_RADIUS = 6378137.0;

    private final AMap map;
    private final float density;
    private final int touchSlop;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        map = new AMap(context, this);
        setClickable(true);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            map.setCamera(new CameraPosition(
                    new LatLng(savedInstanceState.getDouble(KEY_LATITUDE), savedInstanceState.getDouble(KEY_LONGITUDE)),
                    savedInstanceState.getFloat(KEY_ZOOM), 0f, 0f));
        }
    }

    public void onResume() {
        map.onResume();
    }

    public void onPause() {
        map.onPause();
    }

    public void onDestroy() {
        map.onDestroy();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(KEY_LATITUDE, camera.target.latitude);
        outState.putDouble(KEY_LONGITUDE, camera.target.longitude);
        outState.putFloat(KEY_ZOOM, camera.zoom);
    }

    // Web Mercator: the world is a square of 256 * 2^zoom dp.

    private double worldSize() {
        return 256.0 * density * Math.pow(2.0, map.getCameraPosition().zoom);
    }

    private double worldX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize();
    }

    private double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize();
    }

    /**
     * Positions ignore the camera's tilt and bearing, so any camera draws as a flat north-up map,
     * unlike in the SDK.
     */
    private float screenX(double longitude) {
        return (float) (worldX(longitude) - worldX(map.getCameraPosition().target.longitude) + getWidth() / 2.0);
    }

    private float screenY(double latitude) {
        return (float) (worldY(latitude) - worldY(map.getCameraPosition().target.latitude) + getHeight() / 2.0);
    }

    private LatLng fromScreen(float x, float y) {
        CameraPosition camera = map.getCameraPosition();
        double size = worldSize();
        double wx = worldX(camera.target.longitude) + x - getWidth() / 2.0;
        double wy = worldY(camera.target.latitude) + y - getHeight() / 2.0;
        double longitude = wx / size * 360.0 - 180.0;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * wy / size))));
        return new LatLng(latitude, longitude);
    }

    private RectF zoomInButton() {
        float s = 40 * density, m = 12 * density;
        return new RectF(getWidth() - m - s, getHeight() - m - 2 * s, getWidth() - m, getHeight() - m - s);
    }

    private RectF zoomOutButton() {
        float s = 40 * density, m = 12 * density;
        return new RectF(getWidth() - m - s, getHeight() - m - s, getWidth() - m, getHeight() - m);
    }

    private RectF locationButton() {
        float s = 40 * density, m = 12 * density;
        return new RectF(m, getHeight() - m - s, m + s, getHeight() - m);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.rgb(242, 239, 233));

        // Tile grid: one line every 256 dp of the world.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.rgb(220, 216, 208));
        CameraPosition camera = map.getCameraPosition();
        float tile = 256 * density;
        float offsetX = (float) ((getWidth() / 2.0 - worldX(camera.target.longitude)) % tile);
        float offsetY = (float) ((getHeight() / 2.0 - worldY(camera.target.latitude)) % tile);
        for (float x = offsetX < 0 ? offsetX + tile : offsetX; x < getWidth(); x += tile) {
            canvas.drawLine(x, 0, x, getHeight(), paint);
        }
        for (float y = offsetY < 0 ? offsetY + tile : offsetY; y < getHeight(); y += tile) {
            canvas.drawLine(0, y, getWidth(), y, paint);
        }

        // Markers: a red pin head with the title above it.
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        for (Marker marker : map.markers()) {
            LatLng p = marker.getPosition();
            if (p == null) {
                continue;
            }
            float x = screenX(p.longitude), y = screenY(p.latitude);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.rgb(230, 60, 50));
            canvas.drawCircle(x, y, 7 * density, paint);
            // This stub always draws the title above the dot. The AMap SDK draws a pin icon
            // instead of a circle and shows a marker's title only in its info window after a tap.
            if (marker.getTitle() != null) {
                paint.setColor(Color.DKGRAY);
                canvas.drawText(marker.getTitle(), x, y - 12 * density, paint);
            }
        }

        // The user's location: accuracy circle and blue dot.
        Location location = map.isMyLocationEnabled() ? map.getMyLocation() : null;
        if (location != null) {
            float x = screenX(location.getLongitude()), y = screenY(location.getLatitude());
            double metersPerPixel = Math.cos(Math.toRadians(location.getLatitude())) * 2 * Math.PI * EARTH_RADIUS / worldSize();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(40, 30, 120, 230));
            canvas.drawCircle(x, y, (float) (location.getAccuracy() / metersPerPixel), paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(x, y, 8 * density, paint);
            paint.setColor(Color.rgb(30, 120, 230));
            canvas.drawCircle(x, y, 6 * density, paint);
        }

        paint.setTextSize(20 * density);
        if (map.getUiSettings().isZoomControlsEnabled()) {
            drawButton(canvas, zoomInButton(), "+");
            drawButton(canvas, zoomOutButton(), "\u2212");
        }
        if (map.getUiSettings().isMyLocationButtonEnabled()) {
            drawButton(canvas, locationButton(), "\u25CE");
        }
    }

    private void drawButton(Canvas canvas, RectF box, String label) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(box, paint);
        paint.setColor(Color.DKGRAY);
        canvas.drawText(label, box.centerX(), box.centerY() - (paint.ascent() + paint.descent()) / 2, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        // Only the first finger is followed. There is no pinch or double-tap zoom and no rotation
        // or tilt gesture as in the AMap SDK, so zoom changes only through the buttons or the
        // camera calls.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    // The point under the finger stays under it: the centre moves the other way.
                    map.setCamera(cameraAt(fromScreen(getWidth() / 2f - (x - lastX), getHeight() / 2f - (y - lastY))));
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!dragging) {
                    tap(x, y);
                    performClick();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private CameraPosition cameraAt(LatLng target) {
        CameraPosition camera = map.getCameraPosition();
        return new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing);
    }

    private void tap(float x, float y) {
        UiSettings ui = map.getUiSettings();
        if (ui.isZoomControlsEnabled() && zoomInButton().contains(x, y)) {
            map.moveCamera(CameraUpdateFactory.zoomTo(map.getCameraPosition().zoom + 1));
        } else if (ui.isZoomControlsEnabled() && zoomOutButton().contains(x, y)) {
            map.moveCamera(CameraUpdateFactory.zoomTo(map.getCameraPosition().zoom - 1));
        } else if (ui.isMyLocationButtonEnabled() && locationButton().contains(x, y)) {
            map.locateButton();
        } else {
            map.click(fromScreen(x, y));
        }
    }
}
