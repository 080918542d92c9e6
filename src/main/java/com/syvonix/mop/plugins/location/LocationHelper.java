/*
 * Finds the device location by racing two sources, a lazily built SmartLocationManager and a
 * NormalLocationManager, and reports whichever answers first. locate checks that a location
 * provider is on and that permission is held, asking an Activity for permission if needed, before
 * it starts both requests. Three volatile flags shared by the two source listeners decide the
 * outcome: the first success sets located and later results are dropped, while failure reaches the
 * caller only once both sources have failed. stop and onActivityResult forward to the managers.
 */
package com.syvonix.mop.plugins.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.modules.permission.PermissionKt;
import com.syvonix.mop.plugins.R;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.reflect.KProperty;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;

public final class LocationHelper {
    private final Context context;
    /**
     * Each manager is created on first use through its Lazy, so stop builds any manager not yet
     * used.
     */
    private final Lazy normalLocationManager$delegate;
    private final Lazy smartLocationManager$delegate;
    /**
     * The first source to succeed writes located; normalFailed and smartFailed let each failure
     * listener see whether the other source has already failed.
     */
    private volatile boolean located;
    private volatile boolean normalFailed;
    private volatile boolean smartFailed;

    /**
     * Property references for the two delegated managers, read by index in their getters: 0 for
     * normal, 1 for smart.
     */
    static final KProperty[] locationManagerProperties = new KProperty[]{(KProperty)
                                                                                 Reflection
                                                                                         .property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(LocationHelper.class), "normalLocationManager", "getNormalLocationManager()Lcom/syvonix/mop/plugins/modules/location/NormalLocationManager;")), Reflection.property1((new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(LocationHelper.class), "smartLocationManager", "getSmartLocationManager()Lcom/syvonix/mop/plugins/modules/location/SmartLocationManager;")))};

    static {
        new LocationHelper.Companion((DefaultConstructorMarker)null);
    }

    private final boolean isLocationServiceEnabled(Context context) {
        Object systemService = context.getSystemService("location");
        // The guarded cast turns a service of another type into null instead of throwing.
        LocationManager manager = (LocationManager)(systemService instanceof LocationManager ? systemService : null);
        boolean result;
        if (manager != null) {
            // An enabled network provider is enough; GPS is checked only when network is off, and
            // a missing LocationManager counts as disabled.
            if (manager.isProviderEnabled("network")) {
                result = true;
                return result;
            }

            result = manager.isProviderEnabled("gps");
        } else {
            result = false;
        }

        return result;
    }

    private final NormalLocationManager getNormalLocationManager() {
        Lazy delegate = this.normalLocationManager$delegate;
        KProperty property = locationManagerProperties[0];
        return (NormalLocationManager)delegate.getValue();
    }

    private final void requestNormalLocation(final LocationCallback cb) {
        this.getNormalLocationManager().requestLocation(this.context, true, (LocationCallback)(new LocationCallback() {
            @Override
            public void onLocationFailed() {
                // Ignored once any source has delivered a fix. Example: if smart fails first,
                // smartFailed is set and nothing is reported; when normal then fails, smartFailed
                // is already true, so the caller gets one onLocationFailed.
                if (!LocationHelper.this.located) {
                    LocationHelper.this.normalFailed = true;
                    FinAppTrace.d("LocationHelper", "normal location failed");
                    if (LocationHelper.this.smartFailed) {
                        cb.onLocationFailed();
                    }
                }

            }

            @Override
            public void onLocationReceived(Location location) {
                Intrinsics.checkNotNullParameter(location, "location");
                // Setting located before calling back turns the other source's later fix or
                // failure into a no-op.
                if (!LocationHelper.this.located) {
                    LocationHelper.this.located = true;
                    cb.onLocationReceived(location);
                    FinAppTrace.d("LocationHelper", "normal location succeed");
                }

            }
        }));
    }

    private final SmartLocationManager getSmartLocationManager() {
        Lazy delegate = this.smartLocationManager$delegate;
        KProperty property = locationManagerProperties[1];
        return (SmartLocationManager)delegate.getValue();
    }

    private final void requestSmartLocation(final LocationCallback cb) {
        this.getSmartLocationManager().start((LocationCallback)(new LocationCallback() {
            @Override
            public void onLocationFailed() {
                if (!LocationHelper.this.located) {
                    LocationHelper.this.smartFailed = true;
                    FinAppTrace.d("LocationHelper", "smart location failed");
                    // Mirror of the normal listener: failure is reported only when the normal
                    // source failed before this one.
                    if (LocationHelper.this.normalFailed) {
                        cb.onLocationFailed();
                    }
                }

            }

            @Override
            public void onLocationReceived(Location location) {
                Intrinsics.checkNotNullParameter(location, "location");
                if (!LocationHelper.this.located) {
                    LocationHelper.this.located = true;
                    cb.onLocationReceived(location);
                    FinAppTrace.d("LocationHelper", "smart location succeed");
                }

            }
        }));
    }

    private final void requestLocation(LocationCallback cb) {
        // Both requests start without waiting; the smart source is started first, but either may
        // answer first.
        this.requestSmartLocation(cb);
        this.requestNormalLocation(cb);
    }

    public final void onActivityResult(int requestCode, int resultCode, Intent data, ICallback cb) {
        // Only the smart manager takes activity results, and the runtime callback is passed
        // through to it.
        this.getSmartLocationManager().onActivityResult(requestCode, resultCode, data, cb);
    }

    public final void stop() {
        this.getSmartLocationManager().stop();
        this.getNormalLocationManager().onDestroy();
    }

    public final void locate(final LocationCallback cb) {
        Intrinsics.checkNotNullParameter(cb, "callback");
        if (!this.isLocationServiceEnabled(this.context)) {
            (new Handler(Looper.getMainLooper())).post((Runnable)(new Runnable() {
                @Override
                public final void run() {
                    Toast.makeText(LocationHelper.this.context, R.string.fin_mop_plugins_open_location_service_tip, 0).show();
                }
            }));
            cb.onLocationFailed();
        } else if (PermissionKt.isPermissionGranted(this.context, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"})) {
            this.requestLocation(cb);
        } else {
            Context activityContext = this.context;
            // Permission can only be asked for from an Activity; any other context fails straight
            // away.
            if (activityContext instanceof Activity) {
                final class GrantedCallback extends Lambda implements Function0 {
                    GrantedCallback() {
                        super(0);
                    }

                    public final void invokeCallback() {
                        LocationHelper.this.requestLocation(cb);
                    }

                    @Override
                    public Object invoke() {
                        this.invokeCallback();
                        return Unit.INSTANCE;
                    }
                }
                // Granted starts both sources; a denial and an applet-level refusal each report
                // failure through the adapter classes.
                PermissionKt.askForPermissions((Activity)activityContext, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}).onGranted(new GrantedCallback())
                        .onDenied(new DeniedCallback(cb))
                        .onDisallowByApplet(new DisallowedCallback(cb)).go();
            } else {
                cb.onLocationFailed();
            }
        }

    }

    public LocationHelper(final Context context) {
        super();
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        // The normal manager needs no context; SmartLocationFactory builds the smart one with this
        // helper's context.
        this.normalLocationManager$delegate = LazyKt.lazy((Function0)NormalLocationFactory.instance);
        final class SmartLocationFactory extends Lambda<SmartLocationManager> implements Function0<SmartLocationManager> {
            SmartLocationFactory() {
                super(0);
            }

            @Override
            public final SmartLocationManager invoke() {
                return new SmartLocationManager(LocationHelper.this.context);
            }
        }
        this.smartLocationManager$delegate = LazyKt.lazy(new SmartLocationFactory());
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
