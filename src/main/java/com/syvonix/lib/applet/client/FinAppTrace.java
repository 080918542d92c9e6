/*
 * Gives the applet library log helpers that print only when the client is in debug mode, and a
 * per-applet timeline of launch stages. trace records each stage with its time in a shared static
 * map keyed by applet, and logs the time since the previous stage. A start event resets that
 * applet's timeline, and a display event also logs the total time since start. Exceptions are
 * turned into full stack trace text before they are logged.
 */
package com.syvonix.lib.applet.client;

import android.util.Log;
import android.util.Pair;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FinAppTrace {
    public static final String TRACE = "APPLET_TRACE";
    public static final String EVENT_UNZIP = "unzip";
    public static final String EVENT_UNZIP_DONE = "unzip_done";
    public static final String EVENT_START = "start";
    public static final String EVENT_LAUNCH = "launch";
    public static final String EVENT_SERVICE_START = "service_start";
    public static final String EVENT_SERVICE_READY = "service_ready";
    public static final String EVENT_DISPLAY = "display";
    public static final String EVENT_DOWNLOAD = "download";
    public static final String EVENT_DOWNLOAD_DONE = "download_done";
    public static final String EVENT_GET_INFO = "get_info";
    public static final String EVENT_GET_INFO_DONE = "get_info_done";


    /**
     * Per-key list of event names with their times in milliseconds, in the order recorded; trace
     * writes to it even when logging is off.
     */
    public static Map<String, List<Pair<String, Long>>> eventTimestamp = new HashMap<>();
    public static SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());

    /**
     * Prints the throwable's trace, then each cause's own trace again in order. Because
     * printStackTrace already adds the "Caused by" sections, cause frames appear more than once.
     * If printing throws, the fixed fallback text is returned instead.
     */
    public static String getAllStackInformation(Throwable e) {
        String errors = "unknown: get stack information error";
        try {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            for (Throwable t = e.getCause(); t != null; t = t.getCause()) {
                t.printStackTrace(pw);
            }
            pw.close();
            errors = sw.toString();
        } catch (Throwable e2) {
            e("class FinAppTrace.java - method getAllStackInformation(Throwable) catch error " + e2);
        }
        return errors;
    }

    public static final String TAG = "FinAppTrace";

    /**
     * Every logging method below checks this on each call, so switching debug mode takes effect
     * right away.
     */
    public static boolean isLogEnable() {
        return FinAppClient.INSTANCE.isDebugMode();
    }


    public static void d(String message) {
        d(TAG, message);
    }

    public static void w(String message) {
        w(TAG, message);
    }

    public static void e(String message) {
        e(TAG, message);
    }


    public static void e(String tag, String message) {
        if (isLogEnable()) Log.e(tag, message);
    }

    public static void e(String tag, Exception exception) {
        e(tag, getAllStackInformation(exception));
    }

    public static void e(Exception exception) {
        e(TAG, exception);
    }

    public static void d(String tag, String message) {
        if (isLogEnable()) Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        if (isLogEnable()) Log.w(tag, message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        if (isLogEnable()) Log.d(tag, message, throwable);
    }

    public static void trace(String key, String event) {
        trace(key, event, System.currentTimeMillis());
    }

    /**
     * Events other than start are added to the existing list. If there is no list yet, a new one
     * is created and stored under the key.
     */
    public static void trace(String key, String event, long timestamp) {
        List<Pair<String, Long>> lifecycle = eventTimestamp.get(key);
        if (lifecycle == null) {
            lifecycle = new ArrayList<>();
        }

        // A start event clears any earlier timeline for the key, so timings from a previous launch
        // of the same applet are never mixed in.
        if (EVENT_START.equals(event)) {
            lifecycle.clear();
            lifecycle.add(new Pair<>(event, timestamp));

            eventTimestamp.put(key, lifecycle);

            // This line prints the current clock time, not the timestamp argument.
            d(TRACE, key + ":applet start:" + format.format(System.currentTimeMillis()));
        } else {
            // When no earlier event exists, start stays 0 and preEvent null, so the logged cost is
            // the raw timestamp. For example, a download at 1700000000000 with no start logs "null
            // -> download cost time: 1700000000000".
            long start = 0;
            String preEvent = null;
            int size = lifecycle.size();
            if (size > 0) {
                preEvent = lifecycle.get(size - 1).first;
                start = lifecycle.get(size - 1).second;
            }

            lifecycle.add(new Pair<>(event, timestamp));
            eventTimestamp.put(key, lifecycle);

            // For example, start at 1000 and then download at 1250 logs "start -> download cost
            // time: 250".
            d(TRACE, key + ":applet " + preEvent + " -> " + event + " cost time: " + (timestamp - start));
            d(TRACE, key + ":applet " + event + ":" + format.format(timestamp));
            // Display measures from the first recorded entry, which is the start event only when
            // start was traced first. For example, start at 1000 and display at 3400 logs a launch
            // cost of 2400. The list is never empty here, because the current event was just
            // added.
            if (event.equals(EVENT_DISPLAY)) {
                start = lifecycle.get(0).second;
                d(TRACE, key + ":applet launch cost time: " + (timestamp - start));
            }
        }
    }
}
