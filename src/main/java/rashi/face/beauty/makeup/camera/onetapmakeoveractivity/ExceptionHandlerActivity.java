/*
 * Sets up a per-thread uncaught-exception handler that runs a caller's action when the current
 * thread dies from an uncaught throwable, then passes the throwable to the handler that was set
 * before. The activity keeps one guard at a time: installGuard disarms any old guard before making
 * a new one, and finish, onDestroy and a finishing onPause disarm it. Disarming only swaps the
 * action for a no-op; the handler itself stays on the thread.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoveractivity;

import com.google.common.util.concurrent.Runnables;
import com.pf.common.utility.Log;

import rashi.face.beauty.makeup.camera.onetapmakeover.BaseFragmentActivity;

public abstract class ExceptionHandlerActivity extends BaseFragmentActivity {
    public static class UncaughtExceptionGuard {
        private Runnable terminationAction = Runnables.doNothing();

        public UncaughtExceptionGuard(Runnable action) {
            // A null action becomes a no-op, so the handler can run it without a null check.
            terminationAction = action == null ? Runnables.doNothing() : action;

            // The handler goes on the thread that builds the guard, so only that thread is
            // covered.
            final Thread thread = Thread.currentThread();
            final Thread.UncaughtExceptionHandler previousHandler = thread.getUncaughtExceptionHandler();

            Thread.UncaughtExceptionHandler newHandler = new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e("UnexpectedTerminationHelper", "thread=" + t, e);
                    // The action is copied before disarm, so it runs this once and any later call
                    // finds a no-op.
                    Runnable action = terminationAction;
                    disarm();
                    try {
                        action.run();
                    } catch (Exception ex) {
                        // Ignored
                    }
                    // When no earlier handler was set, only the log and the action run.
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(t, e);
                    }
                }
            };
            thread.setUncaughtExceptionHandler(newHandler);
        }

        public void disarm() {
            terminationAction = Runnables.doNothing();
        }
    }

    private UncaughtExceptionGuard guard = null;

    protected final void installGuard(Runnable action) {
        releaseGuard();
        guard = new UncaughtExceptionGuard(action);
    }

    protected final void releaseGuard() {
        if (guard != null) {
            guard.disarm();
        }
    }

    @Override
    protected void onPause() {
        // A pause that isn't finishing keeps the guard, since the activity may resume.
        if (isFinishing()) {
            releaseGuard();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        releaseGuard();
        super.onDestroy();
    }

    @Override
    public void finish() {
        releaseGuard();
        super.finish();
    }
}
