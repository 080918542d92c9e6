package com.amap.api.services.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Part of the AMap search stand-in: the places PoiSearch and Inputtips search, read once from the
 * app's raw resource amap_pois (one place a line: name, address, city, type, latitude, longitude,
 * separated by tabs; lines starting with # are comments). Searches answer with AMap's codes:
 * 1000 success, 1901 invalid parameter, 1900 unknown error (the data could not be read).
 */
public final class LocalPoiData {
    public static final int CODE_SUCCESS = 1000;
    public static final int CODE_UNKNOWN_ERROR = 1900;
    public static final int CODE_INVALID_PARAMETER = 1901;

    private static List<PoiItem> items;

    private LocalPoiData() {
    }

    public static synchronized List<PoiItem> load(Context context) throws IOException {
        if (items == null) {
            List<PoiItem> list = new ArrayList<>();
            InputStream in = context.getResources().openRawResource(com.syvonix.mop.plugins.R.raw.amap_pois);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.trim().isEmpty() || line.startsWith("#")) {
                        continue;
                    }
                    String[] f = line.split("\t");
                    if (f.length < 6) {
                        throw new IOException("amap_pois: bad line " + line);
                    }
                    try {
                        LatLonPoint point = new LatLonPoint(Double.parseDouble(f[4].trim()), Double.parseDouble(f[5].trim()));
                        // Ids are the place's position among the data lines, counted from 1, not
                        // AMap's own POI ids.
                        list.add(new PoiItem(String.valueOf(list.size() + 1), point, f[0].trim(), f[1].trim(), f[2].trim(), f[3].trim()));
                    } catch (NumberFormatException e) {
                        throw new IOException("amap_pois: bad coordinates in " + line, e);
                    }
                }
            }
            items = Collections.unmodifiableList(list);
        }
        return items;
    }

    /** Whether the place lies in the city; "北京" and "北京市" name the same city. */
    public static boolean inCity(PoiItem item, String city) {
        return cityKey(item.getCityName()).equals(cityKey(city));
    }

    private static String cityKey(String city) {
        String c = city == null ? "" : city.trim();
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }

    /** Whether each word of the keyword is in the place's name, address or type (case ignored). */
    public static boolean matches(PoiItem item, String keyword) {
        String text = (item.getTitle() + " " + item.getSnippet() + " " + item.getTypeDes()).toLowerCase(Locale.ROOT);
        for (String word : keyword.toLowerCase(Locale.ROOT).trim().split("\\s+")) {
            if (!word.isEmpty() && !text.contains(word)) {
                return false;
            }
        }
        return true;
    }
}
