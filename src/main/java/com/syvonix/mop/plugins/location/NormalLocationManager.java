/*
 * Gets one location fix for a caller by trying location providers one after another on a private
 * worker thread, and reports the outcome on the main thread. requestLocation checks permission,
 * puts the best matching provider at the front of the enabled list, and hands the list to a
 * ProviderIterator. The iterator posts one LocationPollTask per provider to the worker Handler.
 * Each task asks its provider for single updates until a fix lands in the request's shared result
 * slot, it runs out of tries, or it is stopped; if it gives up, the iterator moves to the next
 * provider. When the list runs out without a fix, the best last known location is tried before
 * failure is reported. onDestroy stops running tasks and ends the worker thread.
 */
package com.syvonix.mop.plugins.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.modules.permission.PermissionKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import java.util.LinkedList;
import java.util.List;

public final class NormalLocationManager {

    private static final String TAG = "NormalLocationManager";

    @Deprecated
    public static final Companion Companion = new Companion();

    /**
     * Every result and failure from a request that reached the provider stage is posted through
     * this Handler to the caller.
     */
    private final Handler mainHandler;
    /**
     * Runs poll tasks on the worker thread. A task's sleeping loop holds this looper, so a second
     * posted task waits until the first returns.
     */
    private final Handler workerHandler;
    /**
     * Owns the looper behind workerHandler; it is quit in onDestroy.
     */
    private final HandlerThread thread;
    /**
     * Tasks currently inside run(). A task adds itself on entry and removes itself on exit, and
     * onDestroy drains the list to stop them.
     */
    private final LinkedList<LocationTask> pendingTasks;

    /**
     * Permission gate checked both before a request starts and before the last-known fallback, so
     * neither path touches LocationManager without it.
     */
    private static final boolean hasLocationPermission(Context context) {
        return PermissionKt.isPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION");
    }

    /**
     * Returns null without permission, without the system service, or when no enabled provider has
     * a cached fix; otherwise it returns the most accurate cached fix across the enabled
     * providers.
     */
    @SuppressLint("MissingPermission")
    private final Location findLastKnownLocation(Context context) {
        if (hasLocationPermission(context)) {
            LocationManager locationManager = null;
            Object systemService = context.getSystemService("location");
            if (systemService instanceof LocationManager) {
                locationManager = (LocationManager) systemService;
            }

            if (locationManager != null) {
                List<String> providers = locationManager.getProviders(true);
                Location location = null;
                if (providers == null || providers.isEmpty()) {
                    return null;
                } else {

                    for (String str : providers) {
                        Location currLoc = locationManager.getLastKnownLocation(str);
                        if (currLoc != null) {
                            // Android gives accuracy as a radius in metres, so the smaller value
                            // wins. For example, gps at 12 m beats network at 40 m, and on a tie
                            // the provider listed first is kept.
                            if (location == null || currLoc.getAccuracy() < location.getAccuracy()) {
                                location = currLoc;
                            }
                        }
                    }
                    return location;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Kotlin functions are not Runnables, so each action is wrapped in CallbackRunnable before the
     * main Handler gets it.
     */
    private final void postToMainThread(Function0 action) {
        this.mainHandler.post((Runnable) (action != null ? new CallbackRunnable(action) : action));
    }

    // Rethrows a checked exception from run() without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The method never returns normally. The RuntimeException return type only lets the call
        // site write throw rethrow(e), so the compiler sees that path end.
        throw (T) thrown;
    }

    /**
     * Stops every task that is still polling, then ends the worker thread.
     */
    public final void onDestroy() {
        FinAppTrace.d("NormalLocationManager", "onDestroy");
        while (!this.pendingTasks.isEmpty()) {
            NormalLocationManager.LocationTask task = (NormalLocationManager.LocationTask) this.pendingTasks.remove(0);
            // Clearing the flag makes a polling loop leave at its next check, at most one 500 ms
            // sleep later.
            task.setRunning(false);
            // Also drops the task if it is still queued and has not started.
            this.workerHandler.removeCallbacks((Runnable) task);
        }

        // quit() discards messages still queued and ends the looper once the current message
        // returns.
        this.thread.quit();
    }

    @SuppressLint({"MissingPermission", "CheckResult"})
    public final void requestLocation(Context context, boolean requireAltitude, LocationCallback callback) {
        if (hasLocationPermission(context)) {
            Object systemService = context.getSystemService("location");
            LocationManager locationManager =
                    systemService instanceof LocationManager ? (LocationManager) systemService : null;
            if (locationManager != null) {
                Criteria criteria = new Criteria();
                // 1 is Criteria.ACCURACY_FINE and 3 is Criteria.POWER_HIGH, so providers are
                // ranked for precision without regard to battery cost.
                criteria.setAccuracy(1);
                criteria.setAltitudeRequired(requireAltitude);
                criteria.setBearingRequired(false);
                criteria.setCostAllowed(true);
                criteria.setSpeedRequired(false);
                criteria.setPowerRequirement(3);
                // This can be null when nothing matches. The null still goes into the list below,
                // and ProviderIterator skips it.
                String bestProvider = locationManager.getBestProvider(criteria, true);
                FinAppTrace.d(TAG, "getLocation bestProvider : " + bestProvider);
                List providers = locationManager.getProviders(criteria, true);
                FinAppTrace.d(TAG, "getLocation providers 1 : " + providers);
                // Example: enabled [network, gps] with best gps becomes [gps, network]. With no
                // enabled match and a null best, the list becomes [null]. That entry is skipped,
                // which leads straight to the last-known fallback.
                if (providers.isEmpty()) {
                    providers.add(bestProvider);
                } else {
                    if (providers.contains(bestProvider)) {
                        providers.remove(bestProvider);
                    }
                    providers.add(0, bestProvider);
                }
                FinAppTrace.d(TAG, "getLocation providers 2 : " + providers);
                // Single result slot shared by the iterator, every poll task and every listener of
                // this request. Once set to a fix, it stays set and ends polling.
                Ref.ObjectRef locationRef = new Ref.ObjectRef<>();
                locationRef.element = null;

                ProviderIterator iterator = new ProviderIterator(this, providers, locationRef, context, callback, locationManager);
                // Starts with the first provider and returns as soon as that task is posted.
                iterator.invokeVoid();
            } else {
                FinAppTrace.d(TAG, "getLocation providers locationManager is null!!!");
                callback.onLocationFailed();
            }
        } else {
            FinAppTrace.d(TAG, "getLocation providers location permissions not granted!!!");
            callback.onLocationFailed();
        }
    }


    /**
     * Walks the provider list for one request, consuming it from the front. It is called again
     * each time a provider gives up, so the list shrinks by one per call until it is empty.
     */
    final class ProviderIterator extends Lambda implements Function0 {
        final Ref.ObjectRef locationRef;
        final LocationCallback callback;
        final LocationManager locationManager;
        final Context context;
        final List providers;
        final NormalLocationManager outer;

        ProviderIterator(NormalLocationManager outer, List providers, Ref.ObjectRef locationRef, Context context, LocationCallback callback, LocationManager locationManager) {
            super(0);
            this.outer = outer;
            this.providers = providers;
            this.locationRef = locationRef;
            this.context = context;
            this.callback = callback;
            this.locationManager = locationManager;
        }

        @Override
        public Object invoke() {
            this.invokeVoid();
            return Unit.INSTANCE;
        }

        public final void invokeVoid() {
            if (!this.providers.isEmpty()) {
                String provider = (String) this.providers.remove(0);
                // A null or blank name cannot be polled, so it is skipped by recursing to the next
                // entry on the same thread.
                if (provider == null || StringsKt.isBlank((CharSequence) provider)) {
                    this.invokeVoid();
                    return;
                }

                LocationPollTask pollTask = new LocationPollTask(this, provider);
                this.outer.workerHandler.post((Runnable) pollTask);
            } else {
                // Every provider ran out of tries without a live fix, so a cached fix from any
                // enabled provider is used before giving up.
                if (((Location) this.locationRef.element) == null) {
                    this.locationRef.element = this.outer.findLastKnownLocation(this.context);
                }

                FinAppTrace.d(NormalLocationManager.TAG, "getLocation providers is empty location : " + ((Location) this.locationRef.element));
                // The callback is always invoked from the main thread here, whatever thread
                // reached the end of the list.
                if (((Location) this.locationRef.element) == null) {
                    NormalLocationManager manager = this.outer;
                    NormalLocationManager.ProviderIterator.FailureCallback stopCallback = new NormalLocationManager.ProviderIterator.FailureCallback(this);
                    manager.postToMainThread((Function0) stopCallback);
                } else {
                    NormalLocationManager manager = this.outer;
                    NormalLocationManager.ProviderIterator.SuccessCallback successCallback = new NormalLocationManager.ProviderIterator.SuccessCallback(this);
                    manager.postToMainThread((Function0) successCallback);
                }
            }

        }

        final class FailureCallback extends Lambda implements Function0 {
            final NormalLocationManager.ProviderIterator iterator;

            FailureCallback(NormalLocationManager.ProviderIterator iterator) {
                super(0);
                this.iterator = iterator;
            }

            @Override
            public Object invoke() {
                this.invokeVoid();
                return Unit.INSTANCE;
            }

            public final void invokeVoid() {
                this.iterator.callback.onLocationFailed();
            }
        }

        /**
         * Delivers the fix found through the last-known fallback.
         */
        final class SuccessCallback extends Lambda implements Function0 {
            final NormalLocationManager.ProviderIterator iterator;

            SuccessCallback(NormalLocationManager.ProviderIterator iterator) {
                super(0);
                this.iterator = iterator;
            }

            @Override
            public Object invoke() {
                this.invokeVoid();
                return Unit.INSTANCE;
            }

            public final void invokeVoid() {
                NormalLocationManager.ProviderIterator providerIterator = this.iterator;
                LocationCallback locationCallback = providerIterator.callback;
                Location location = (Location) this.iterator.locationRef.element;
                // The slot was non-null when this was posted, and this code never sets it back to
                // null, so the throw only guards the cast.
                if (location == null) {
                    throw new NullPointerException();
                }

                locationCallback.onLocationReceived(location);
            }
        }


        /**
         * Polls one provider on the worker thread. It registers its own listeners and removes them
         * before it returns.
         */
        final class LocationPollTask extends NormalLocationManager.LocationTask {
            final NormalLocationManager.ProviderIterator iterator;
            final String provider;
            /**
             * Every listener registered by this task, kept so that all still-pending single
             * requests can be cancelled at the end.
             */
            private final List<SingleUpdateListener> listeners = new LinkedList<>();

            @SuppressLint("MissingPermission")
            public void run() {
                try {
                    this.setRunning(true);
                    NormalLocationManager manager = this.iterator.outer;
                    // Registering here means onDestroy can only stop a task that has already
                    // started running.
                    manager.pendingTasks.add((LocationTask) this);
                    int i = 0;

                    while (true) {
                        // The loop runs at most 50 passes of 500 ms, so a provider gets about 25
                        // seconds. It ends early once any listener stores a fix or onDestroy
                        // clears the flag.
                        if (((Location) this.iterator.locationRef.element) == null && i < 50 && this.isRunning()) {
                            FinAppTrace.d(NormalLocationManager.TAG, "getLocation interval " + i);
                            // Each pass registers a new one-shot listener, so several requests can
                            // still be pending when a fix arrives. Only the first fix is kept.
                            // The main looper is passed so the listener callbacks are delivered
                            // while this worker thread sleeps in the loop.
                            SingleUpdateListener listener = new SingleUpdateListener(this);
                            this.listeners.add(listener);
                            this.iterator.locationManager.requestSingleUpdate(this.provider, listener, Looper.getMainLooper());
                            Thread.sleep(500L);
                            ++i;
                            continue;
                        }

                        // Cancels requests that have not answered, so no late fix arrives for this
                        // provider after the task ends.
                        for (SingleUpdateListener pending : this.listeners) {
                            this.iterator.locationManager.removeUpdates(pending);
                        }
                        this.listeners.clear();

                        // The next provider is tried only when no fix arrived; if a fix did
                        // arrive, the listener already posted it to the caller.
                        if (((Location) this.iterator.locationRef.element) == null) {
                            this.iterator.invokeVoid();
                        }

                        NormalLocationManager owner = this.iterator.outer;
                        owner.pendingTasks.remove((LocationTask) this);
                        // Clearing the flag here means a later onDestroy finds nothing to stop for
                        // this task.
                        this.setRunning(false);
                        return;
                    }
                } catch (InterruptedException e) {
                    throw NormalLocationManager.rethrow(e);
                }
            }

            LocationPollTask(NormalLocationManager.ProviderIterator iterator, String provider) {
                this.iterator = iterator;
                this.provider = provider;
            }


            /**
             * One-shot listener whose callbacks run on the main looper. It writes the first fix
             * into the request's shared slot.
             */
            final class SingleUpdateListener implements LocationListener {
                final LocationPollTask pollTask;

                public void onLocationChanged(Location it) {
                    FinAppTrace.d(NormalLocationManager.TAG, "getLocation onLocationChanged callback : " + it);
                    if (it != null) {
                        Location current = (Location) this.pollTask.iterator.locationRef.element;
                        Location location;
                        // Only the first fix is kept. Later fixes from other still-pending
                        // requests see a filled slot and are dropped.
                        if (current == null) {
                            location = (Location) (this.pollTask.iterator.locationRef.element = it);
                            NormalLocationManager manager = this.pollTask.iterator.outer;
                            SingleUpdateListener.LocationResultCallback resultCallback = new SingleUpdateListener.LocationResultCallback(this, it);
                            manager.postToMainThread((Function0) resultCallback);
                            FinAppTrace.d(NormalLocationManager.TAG, "getLocation onLocationChanged callback : " + location);
                        }
                    } else {
                        // A null fix moves on to the next provider right away, from the main
                        // thread.
                        this.pollTask.iterator.invokeVoid();
                    }

                }

                /**
                 * The status and provider-state callbacks below only log; they do not affect
                 * polling.
                 */
                public void onStatusChanged(String provider, int status, Bundle extras) {
                    FinAppTrace.d(NormalLocationManager.TAG, "getLocation onStatusChanged callback : " + provider + ", " + status);
                }

                public void onProviderEnabled(String provider) {
                    FinAppTrace.d(NormalLocationManager.TAG, "getLocation onProviderEnabled callback : " + provider);
                }

                public void onProviderDisabled(String provider) {
                    FinAppTrace.d(NormalLocationManager.TAG, "getLocation onProviderDisabled callback : " + provider);
                }


                /**
                 * Carries the fix it was created with, so the caller gets exactly the fix that
                 * filled the slot.
                 */
                final class LocationResultCallback extends Lambda implements Function0 {
                    final Location location;
                    final SingleUpdateListener listener;

                    LocationResultCallback(SingleUpdateListener listener, Location location) {
                        super(0);
                        this.listener = listener;
                        this.location = location;
                    }

                    @Override
                    public Object invoke() {
                        this.invokeVoid();
                        return Unit.INSTANCE;
                    }

                    public final void invokeVoid() {
                        this.listener.pollTask.iterator.callback.onLocationReceived(this.location);
                    }
                }

                SingleUpdateListener(NormalLocationManager.ProviderIterator.LocationPollTask pollTask) {
                    this.pollTask = pollTask;
                }
            }

        }


    }


    static final class Companion {
        private Companion() {
        }
    }

    /**
     * Base for worker tasks, with a stop flag that the polling loop checks.
     */
    public abstract static class LocationTask implements Runnable {
        /**
         * Volatile because onDestroy writes it from another thread while the worker loop reads it.
         */
        private volatile boolean running;

        public final void setRunning(boolean running) {
            this.running = running;
        }

        public final boolean isRunning() {
            return this.running;
        }
    }

    /**
     * The thread must be started before getLooper(), which returns null for a thread that is not
     * alive.
     */
    public NormalLocationManager() {
        HandlerThread handlerThread = new HandlerThread("location-thread");
        handlerThread.start();
        this.thread = handlerThread;
        this.workerHandler = new Handler(handlerThread.getLooper());
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.pendingTasks = new LinkedList();
    }

}
