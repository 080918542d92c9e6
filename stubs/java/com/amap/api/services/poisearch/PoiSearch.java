package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.LocalPoiData;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for AMap's PoiSearch (called members only): searches the local POI data (see
 * LocalPoiData) off the main thread and reports to the listener on the main thread. With a bound
 * only places inside the circle are found, nearest first; without one, places in the query's city
 * come first. A search needs a keyword, a type or a bound.
 */
public class PoiSearch {

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String queryString;
        private final String category;
        private final String city;
        private int pageSize = 20;

        /**
         * @param queryString the keyword(s), words separated by spaces must all match
         * @param category    POI types separated by '|', any of them matches; empty for all
         * @param city        the preferred city, or null/empty for everywhere
         */
        public Query(String queryString, String category, String city) {
            this.queryString = queryString;
            this.category = category;
            this.city = city;
        }

        public String getQueryString() {
            return queryString;
        }

        public String getCategory() {
            return category;
        }

        public String getCity() {
            return city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
        }

        public LatLonPoint getCenter() {
            return center;
        }

        public int getRange() {
            return radiusInMeters;
        }
    }

    private final Context context;
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        final Query q = query;
        final SearchBound b = bound;
        final OnPoiSearchListener l = listener;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            PoiResult result = null;
            int code;
            if (q == null || (isEmpty(q.queryString) && isEmpty(q.category) && b == null)) {
                code = LocalPoiData.CODE_INVALID_PARAMETER;
            } else {
                try {
                    result = new PoiResult(q, b, search(LocalPoiData.load(context), q, b));
                    code = LocalPoiData.CODE_SUCCESS;
                } catch (IOException e) {
                    code = LocalPoiData.CODE_UNKNOWN_ERROR;
                }
            }
            final PoiResult r = result;
            final int c = code;
            if (l != null) {
                main.post(() -> l.onPoiSearched(r, c));
            }
        }, "amap-poi-search").start();
    }

    private static ArrayList<PoiItem> search(List<PoiItem> all, Query q, SearchBound b) {
        ArrayList<PoiItem> found = new ArrayList<>();
        for (PoiItem item : all) {
            if (!isEmpty(q.queryString) && !LocalPoiData.matches(item, q.queryString)) {
                continue;
            }
            if (!isEmpty(q.category) && !ofCategory(item, q.category)) {
                continue;
            }
            if (b != null && b.center.distanceTo(item.getLatLonPoint()) > b.radiusInMeters) {
                continue;
            }
            found.add(item);
        }
        // Collections.sort is stable, so places keep the data's order among equals.
        if (b != null) {
            Collections.sort(found, (x, y) -> Double.compare(
                    b.center.distanceTo(x.getLatLonPoint()), b.center.distanceTo(y.getLatLonPoint())));
        } else if (!isEmpty(q.city)) {
            Collections.sort(found, (x, y) -> Boolean.compare(
                    !LocalPoiData.inCity(x, q.city), !LocalPoiData.inCity(y, q.city)));
        }
        int size = Math.max(1, q.pageSize);
        return found.size() > size ? new ArrayList<>(found.subList(0, size)) : found;
    }

    private static boolean ofCategory(PoiItem item, String category) {
        for (String type : category.split("\\|")) {
            if (!type.trim().isEmpty() && item.getTypeDes().contains(type.trim())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
