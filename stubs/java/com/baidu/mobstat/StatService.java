// Stand-in for Baidu Mobile Stat's com.baidu.mobstat.StatService (called members only). Baidu's service can't be
// reached from this build: the calls are kept and logged, and nothing is collected or sent.
package com.baidu.mobstat;

import android.content.Context;
import android.util.Log;

public class StatService {
    private static final String TAG = "StatService";

    private static boolean authorized;
    private static boolean autoTracePages;
    private static boolean autoTraceWebViews;

    public static void setAuthorizedState(Context context, boolean authorizedState) {
        authorized = authorizedState;
    }

    public static void autoTrace(Context context, boolean autoTraceActivity, boolean autoTraceWebView) {
        autoTracePages = autoTraceActivity;
        autoTraceWebViews = autoTraceWebView;
    }

    public static void start(Context context) {
        Log.i(TAG, "start " + context.getPackageName() + " authorized=" + authorized + " autoTrace=" + autoTracePages
            + "/" + autoTraceWebViews + (authorized ? "" : ": not authorized, nothing is collected"));
    }
}
