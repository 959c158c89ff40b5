/*
 * Runs registered callbacks after the user has stopped interacting with a resumed activity for a
 * set time. onUserInteraction arms the helper and posts each task's runnable to the main thread
 * with its delay. Any later interaction or activity state change cancels those runnables, and
 * onActivityState reposts them only while armed and resumed, so each wait starts over from the
 * full delay. All state is static and shared by every activity. Registered tasks are never
 * removed.
 */
package com.pf.common.utility;

import android.app.Activity;

import com.pf.common.PfCommon;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Detect when user is idle after doing something in-app
 */
public class IdleHelper {

    private static boolean activityResumed;
    /**
     * Set by an interaction in a resumed activity, and cleared when a callback runs. While it is
     * false, a resume posts nothing.
     */
    private static boolean idleArmed;

    private static final Collection<IdleTask> idleTasks = new ArrayList<IdleTask>();

    public static class IdleTask {
        final int delaySeconds;
        final IdleCallback callback;
        /**
         * Null until the task is first scheduled; it is replaced on each scheduling.
         */
        Runnable runnable;

        private IdleTask(IdleTaskBuilder builder) {
            this.delaySeconds = builder.delaySeconds;
            this.callback = builder.callback;
        }

        public static class IdleTaskBuilder {
            /**
             * Delays under 15 seconds are accepted, but scheduleIdleTasks skips such tasks, so a
             * task with a 10-second delay never runs.
             */
            int delaySeconds = 15;
            IdleCallback callback;

            public IdleTaskBuilder withDelaySeconds(int delaySeconds) {
                this.delaySeconds = delaySeconds;
                return this;
            }

            public IdleTaskBuilder withCallback(IdleCallback callback) {
                this.callback = callback;
                return this;
            }

            public IdleTask build() {
                return new IdleTask(this);
            }
        }
    }

    public interface IdleCallback {
        void onIdle(Activity activity);
    }

    public static void addIdleTask(IdleTask idleTask) {
        idleTasks.add(idleTask);
    }

    /**
     * A pause sets resumed to false and cancels everything. A later resume reposts only if still
     * armed.
     */
    public static void onActivityState(final Activity activity, boolean resumed) {
        activityResumed = resumed;
        cancelIdleTasks();
        if (idleArmed && activityResumed) {
            scheduleIdleTasks(activity);
        }
    }

    /**
     * Cancels pending tasks and posts every task with a delay of at least 15 seconds again.
     */
    private static void scheduleIdleTasks(final Activity activity) {
        if (!idleArmed) {
            return;
        }

        new Tracker.TrackingEventBuilder()
                .withName("IdleHelper.start()")
                .withDefaults()
                .build()
                .send();

        // Cancels the old runnables before replacing them; otherwise the old ones could no longer
        // be found and removed.
        cancelIdleTasks();

        for (final IdleTask task : idleTasks) {
            if (task.delaySeconds >= 15) {
                task.runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Disarming does not stop runnables already posted for other tasks; each
                        // one still fires if the activity is resumed and the filter passes.
                        if (activityResumed && HangupFilters.forActivity(activity).pass()) {
                            if (null != task.callback) {
                                idleArmed = false;
                                task.callback.onIdle(activity);
                            }
                        }
                    }
                };
                // The delay is converted to milliseconds, for example 15 seconds becomes 15000.
                PfCommon.postToMainThreadDelayed(task.runnable, task.delaySeconds * 1000);
            }
        }
    }

    private static void cancelIdleTasks() {
        for (IdleTask task : idleTasks) {
            PfCommon.removeFromMainThread(task.runnable);
        }
    }

    public static void onUserInteraction(Activity activity) {
        // With no tasks it also skips the tracking event.
        if (idleTasks.isEmpty()) {
            return;
        }

        cancelIdleTasks();

        // An interaction while paused only cancels the pending runnables; it does not arm the
        // helper.
        if (activityResumed) {
            new Tracker.TrackingEventBuilder()
                    .withName("IdleHelper.onUserInteraction()")
                    .withDefaults()
                    .build()
                    .send();

            idleArmed = true;
            scheduleIdleTasks(activity);
        }
    }
}
