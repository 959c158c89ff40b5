/*
 * Keeps a weak reference to the activity most recently created, started or resumed, by registering
 * lifecycle callbacks on the Application, and hands it out through getCurrentActivity. The static
 * field is the only state: the callbacks write it and the getter reads it, so the getter returns
 * null until registerLifecycle has run. Pause, stop and state-saving events only log. The tracked
 * activity changes only on create, start or resume, and is cleared only when that same activity is
 * destroyed.
 */
package com.pf.common.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pf.common.utility.Log;

import java.lang.ref.WeakReference;

/**
 * Used for tracking activity life cycle and record the current running activity.
 */
@MainThread
public class ActivityTracker {
    /**
     * Weak, so the tracker never keeps a finished activity alive; the referent can also vanish
     * through garbage collection without any destroy event.
     */
    private static WeakReference<Activity> currentActivity;

    public static void registerLifecycle(@NonNull final Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                updateCurrent(activity);
                Log.d("ActivitiesManager", "top: " + getCurrentActivity() + " | Action:" + activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                updateCurrent(activity);
                Log.d("ActivitiesManager", "top: " + getCurrentActivity() + " | Action:" + activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                updateCurrent(activity);
                Log.d("ActivitiesManager", "top: " + getCurrentActivity() + " | Action:" + activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Log.d("ActivitiesManager", "top: " + getCurrentActivity() + " | Action:" + activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d("ActivitiesManager", "top: " + getCurrentActivity() + " | Action:" + activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d("ActivitiesManager", "top: " + getCurrentActivity() + " | Action:" + activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Clears only when the destroyed activity is the tracked one: if B was resumed
                // after A, destroying A leaves B current.
                if (currentActivity != null && currentActivity.get() == activity) {
                    currentActivity.clear();
                }
                Log.d("ActivitiesManager", "top: " + getCurrentActivity() + " | Action:" + activity);
            }

            private void updateCurrent(@NonNull final Activity activity) {
                // A new reference is made when none exists, when the old one was cleared or
                // collected, or when a different activity arrives; repeated events from the same
                // activity keep it.
                if (currentActivity == null || currentActivity.get() != activity) {
                    currentActivity = new WeakReference<>(activity);
                }
            }
        });
    }

    @Nullable
    public static Activity getCurrentActivity() {
        return null != currentActivity ? currentActivity.get() : null;
    }
}
