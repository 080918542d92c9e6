/*
 * An immutable place read from local data; the AMap SDK fills PoiItem from online search results.
 */
package com.amap.api.services.core;

/**
 * Stand-in for AMap's PoiItem (called members only): one place of the local POI data.
 */
public class PoiItem {
    private final String poiId;
    private final LatLonPoint latLonPoint;
    private final String title;
    private final String snippet;
    private final String cityName;
    private final String typeDes;

    public PoiItem(String poiId, LatLonPoint latLonPoint, String title, String snippet, String cityName, String typeDes) {
        this.poiId = poiId;
        this.latLonPoint = latLonPoint;
        this.title = title;
        this.snippet = snippet;
        this.cityName = cityName;
        this.typeDes = typeDes;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getTitle() {
        return title;
    }

    /** The address. */
    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public String getCityName() {
        return cityName;
    }

    public String getTypeDes() {
        return typeDes;
    }
}
