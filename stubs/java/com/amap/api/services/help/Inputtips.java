/*
 * Each request searches the bundled place list on a new thread rather than calling AMap's online
 * service. It uses the query and listener set at the time of the call, so a later setQuery or
 * setInputtipsListener does not change a request that has already started.
 */
package com.amap.api.services.help;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LocalPoiData;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AMap's Inputtips (called members only): suggests places of the local POI data
 * (see LocalPoiData) whose name, address or type holds the typed text, names that start with it
 * first, at most 10; off the main thread, reported on the main thread. A missing query or empty
 * text is an invalid parameter.
 */
public final class Inputtips {

    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tipList, int rCode);
    }

    private static final int MAX_TIPS = 10;

    private final Context context;
    private InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.query = query;
    }

    public InputtipsQuery getQuery() {
        return query;
    }

    public void setQuery(InputtipsQuery query) {
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        final InputtipsQuery q = query;
        final InputtipsListener l = listener;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            List<Tip> tips = null;
            int code;
            if (q == null || q.getKeyword() == null || q.getKeyword().trim().isEmpty()) {
                code = LocalPoiData.CODE_INVALID_PARAMETER;
            } else {
                try {
                    tips = tips(LocalPoiData.load(context), q);
                    code = LocalPoiData.CODE_SUCCESS;
                } catch (IOException e) {
                    code = LocalPoiData.CODE_UNKNOWN_ERROR;
                }
            }
            final List<Tip> t = tips;
            final int c = code;
            if (l != null) {
                main.post(() -> l.onGetInputtips(t, c));
            }
        }, "amap-input-tips").start();
    }

    private static List<Tip> tips(List<PoiItem> all, InputtipsQuery q) {
        String keyword = q.getKeyword().trim();
        boolean limit = q.getCityLimit() && q.getCity() != null && !q.getCity().trim().isEmpty();
        List<Tip> starting = new ArrayList<>();
        List<Tip> containing = new ArrayList<>();
        for (PoiItem item : all) {
            if (limit && !LocalPoiData.inCity(item, q.getCity())) {
                continue;
            }
            if (!LocalPoiData.matches(item, keyword)) {
                continue;
            }
            Tip tip = new Tip(item.getTitle(), item.getSnippet(), item.getCityName(), item.getLatLonPoint());
            (item.getTitle().startsWith(keyword) ? starting : containing).add(tip);
        }
        starting.addAll(containing);
        return starting.size() > MAX_TIPS ? new ArrayList<>(starting.subList(0, MAX_TIPS)) : starting;
    }
}

