/*
 * Runs a named task repeatedly on its own HandlerThread and stops repeating while no activity is
 * resumed. start creates the thread and queues the first delayed message, and each message runs
 * the task and queues the next one only if the resumed flag is set. The activity resume and pause
 * callbacks change that flag by posting to the same handler, so the flag is only read and written
 * on that one thread. start must be called before any lifecycle callback arrives, since the
 * handler is null until then.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.TimeUnit;

public final class PeriodicRunner implements Application.ActivityLifecycleCallbacks {
    private final long intervalMillis;
    private final NamedTask task;

    private Handler handler;
    /**
     * Starts false, so after start the task runs once after one interval and then repeats only
     * after onActivityResumed has run.
     */
    private boolean resumed;

    private PeriodicRunner(Builder builder) {
        this.intervalMillis = builder.intervalMillis;
        this.task = builder.task;
    }

    public void start() {
        final HandlerThread thread = new HandlerThread(task.getName());
        thread.start();
        handler = new Handler(thread.getLooper(),this::onMessage);
        scheduleNext();
    }

    /**
     * Only messages with what 1 are handled; returning false leaves any other message unhandled.
     */
    private boolean onMessage(Message msg) {
        if (msg.what != 1) {
            return false;
        }
        task.getRunnable().run();
        if (resumed) {
            scheduleNext();
        }
        return true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        handler.post(() -> {
            resumed = true;
            // Checking for a pending message stops a resume from starting a second chain next to
            // one already waiting. This happens, for example, when one activity pauses and another
            // resumes within one interval.
            if (!hasPendingMessage()) {
                scheduleNext();
            }
        });
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // A message already queued still fires once after a pause, but then does not reschedule.
        handler.post(() -> resumed = false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private void scheduleNext() {
        handler.sendEmptyMessageDelayed(1, intervalMillis);
    }

    private boolean hasPendingMessage() {
        return handler.hasMessages(1);
    }

    public static class Builder {
        private final long intervalMillis;
        private final NamedTask task;

        public Builder(NamedTask task, long interval, TimeUnit timeUnit) {
            this.task = task;
            // The interval is converted once here; for example, (30, TimeUnit.SECONDS) gives 30000
            // ms.
            this.intervalMillis = timeUnit.toMillis(interval);
        }

        public PeriodicRunner build() {
            return new PeriodicRunner(this);
        }

        public PeriodicRunner buildAndStart() {
            final PeriodicRunner runner = build();
            runner.start();
            return runner;
        }
    }

    public static class NamedTask {
        private final String name;
        private final Runnable runnable;

        public NamedTask(String name, Runnable runnable) {
            this.name = name;
            this.runnable = runnable;
        }

        String getName() {
            return name;
        }

        Runnable getRunnable() {
            return runnable;
        }
    }

}
