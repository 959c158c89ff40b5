/*
 * Watches lifecycle events for one Activity and passes only that Activity's events to protected
 * hooks that subclasses can override. The constructor registers the object with the Application
 * right away, so every activity in the process reports through it. Each callback compares the
 * reporting activity by identity with the watched one and ignores the rest. The Activity is held
 * weakly: once it has been collected, the next callback from any activity unregisters the watcher,
 * and destruction of the watched Activity also unregisters it before onDestroyed runs.
 */
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.pf.common.base.Preconditions2;

import java.lang.ref.WeakReference;

public class ActivityLifecycleWatcher implements Application.ActivityLifecycleCallbacks
{
    private final Application application;

    /**
     * Weak so that a watcher still registered with the Application does not keep a finished
     * Activity in memory.
     */
    private final WeakReference<Activity> activityRef;

    public ActivityLifecycleWatcher(Activity activity)
    {
        // Both null checks run before registration, so a failed check leaves nothing registered
        // with the Application.
        activityRef = new WeakReference<Activity>(Preconditions2.checkNotNull(activity,
                "Activity == null"));
        application = Preconditions2.checkNotNull(activity.getApplication(),
                "Application == null");
        application.registerActivityLifecycleCallbacks(this);
    }

    // I make below method final so that child classes cannot overridden them.
    // All child classes are expected to
    // override the protected counterpart methods.


    @Override
    public final void onActivityCreated(final Activity activity, final Bundle savedInstanceState)
    {
        // Same pattern in every callback below: a null referent means the Activity is gone, so the
        // watcher removes itself; callbacks for any other activity are ignored.
        final Activity target = activityRef.get();
        if (target == null) {
            unregisterCallbacks();
        } else if (activity == target) {
            onCreated(savedInstanceState);
        }
    }


    @Override
    public final void onActivityStarted(final Activity activity)
    {
        final Activity target = activityRef.get();
        if (target == null) {
            unregisterCallbacks();
        } else if (activity == target) {
            onStarted();
        }
    }


    @Override
    public final void onActivityResumed(final Activity activity)
    {
        final Activity target = activityRef.get();
        if (target == null) {
            unregisterCallbacks();
        } else if (activity == target) {
            onResumed();
        }
    }


    @Override
    public final void onActivityPaused(final Activity activity)
    {
        final Activity target = activityRef.get();
        if (target == null) {
            unregisterCallbacks();
        } else if (activity == target) {
            onPaused();
        }
    }


    @Override
    public final void onActivityStopped(final Activity activity)
    {
        final Activity target = activityRef.get();
        if (target == null) {
            unregisterCallbacks();
        } else if (activity == target) {
            onStopped();
        }
    }


    @Override
    public final void onActivitySaveInstanceState(final Activity activity, final Bundle outState)
    {
        final Activity target = activityRef.get();
        if (target == null) {
            unregisterCallbacks();
        } else if (activity == target) {
            onSaveState(outState);
        }
    }


    @Override
    public final void onActivityDestroyed(final Activity activity)
    {
        final Activity target = activityRef.get();
        if (target == null) {
            unregisterCallbacks();
        } else if (activity == target) {
            // Unregistering first means no further callbacks reach this watcher, even if
            // onDestroyed throws.
            unregisterCallbacks();

            onDestroyed();
        }
    }

    /**
     * These hooks do nothing by default and are called only for the watched Activity.
     */
    protected void onCreated(Bundle savedInstanceState)
    {
        // To subclasses
    }

    protected void onStarted()
    {
    }

    protected void onResumed()
    {
    }

    protected void onPaused()
    {
    }

    protected void onStopped()
    {
    }

    protected void onSaveState(Bundle outState)
    {
    }

    protected void onDestroyed()
    {
    }

    /**
     * Owners can call this to stop watching early; the callbacks also call it once the Activity is
     * gone or destroyed.
     */
    public final void unregisterCallbacks()
    {
        application.unregisterActivityLifecycleCallbacks(this);
    }
}
