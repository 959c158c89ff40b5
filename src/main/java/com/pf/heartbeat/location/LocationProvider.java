/*
 * Obtains one device location on demand, using this object as its own background thread. The
 * constructor starts the thread and binds a handler to its looper. requestLocation posts
 * startTracking there, which turns the tracker on and runs a task on a separate thread. That task
 * waits up to five seconds for a fix that onLocation places in a queue, then weighs it against the
 * last known GPS or network location. The callback attached to the returned future turns the
 * tracker off and quits the thread in its cleanup, so one provider serves a single request.
 */
package com.pf.heartbeat.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.android.location.GpsUtils;
import com.pf.common.android.location.LocationTracker;
import com.pf.common.concurrent.HandlerExecutorService;
import com.pf.common.futures.DefaultFutureCallback;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Convenient class for getting GPS
 */
public class LocationProvider extends HandlerThread implements LocationTracker.Listener {

    /**
     * Evaluates to 5; awaitLocation waits this many seconds for a fresh fix.
     */
    private static final long TIMEOUT_SECONDS = TimeUnit.SECONDS.toSeconds(5);

    private final LocationTracker tracker;
    private final LocationManager locationManager;
    /**
     * Unbounded, so put in onLocation never waits for space; activateTracker clears it before
     * tracking starts, so fixes left over from earlier tracking are dropped.
     */
    private final BlockingQueue<Location> locations = new LinkedBlockingQueue<>();
    private final Handler handler;
    /**
     * Set by the first requestLocation and never reset, so every later call gets this same task
     * back instead of starting tracking again.
     */
    private ListenableFutureTask<Location> locationTask;
    
    public LocationProvider(Context context) {
        super("LocationProvider");
        tracker = new LocationTracker(context.getApplicationContext(), this);
        locationManager = (LocationManager)context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        // The thread must be started first, because getLooper returns null for a HandlerThread
        // that has not started.
        start();
        handler = new Handler(getLooper());
    }

    public Future<Location> requestLocation() {
        if (locationTask != null) {
            return locationTask;
        }

        // The task body is awaitLocation; the task is run from startTracking, not by this method.
        locationTask = ListenableFutureTask.create(this::awaitLocation);
        handler.post(this::startTracking);
        // The callback runs through an executor built on this thread's looper, and its cleanup
        // stops tracking and quits the thread.
        return FutureUtils.attachOn(locationTask, new DefaultFutureCallback<Location>() {
            @Override
            public void cleanup() {
                deactivate();
            }
        }, new HandlerExecutorService(getLooper()));
    }

    private Location awaitLocation() throws Exception {
        // Blocks the task thread, not the handler thread, for up to TIMEOUT_SECONDS; null means no
        // fix arrived in time.
        Location location = locations.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        Location lastKnownLocation = lastKnownLocation();
        if (location == null) {
            return lastKnownLocation;
        } else {
            return GpsUtils.pickBetter(location, lastKnownLocation);
        }
    }

    private void startTracking() {
        activateTracker();
        // The blocking wait runs on its own thread so the handler thread is not held for up to
        // five seconds.
        new Thread(locationTask).start();
    }

    /**
     * Returns the raw bit pattern of d XORed with a fixed constant; unlike doubleToLongBits, NaNs
     * with different bits give different results, and 0.0 and -0.0 differ.
     */
    public static long hashDouble(double d) {
        return Double.doubleToRawLongBits(d) ^ 0x2a288a4afd9a0215L;
    }

    @Override
    public void onLocation(Location location) {
        try {
            // Every fix is queued, but awaitLocation takes only the one at the head of the queue.
            locations.put(location);
        } catch (InterruptedException e) {
            Log.e("LocationProvider", "InterruptedException: ", e);
        }
    }

    @Override
    public void onLocationUnavailable() {

    }

    @Override
    public void onListeningChanged(boolean active) {

    }

    private void activateTracker() {
        locations.clear();
        tracker.setActive(true);
    }

    private void deactivate() {
        tracker.setActive(false);
        quit();
    }

    private Location lastKnownLocation() {
        // GPS is looked up first, and its result is passed as the fallback for the network lookup.
        Location location = GpsUtils.lastKnownOrFallback(locationManager, LocationManager.GPS_PROVIDER, null);
        location = GpsUtils.lastKnownOrFallback(locationManager, LocationManager.NETWORK_PROVIDER, location);
        return location;
    }
}
