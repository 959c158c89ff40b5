/*
 * Exercises chained tasks. A result runs through tasks linked by then to a callback on the main
 * thread. An error skips the rest of the chain and reaches the callback with its code.
 * Cancellation stops a delayed or running task and still reaches callbacks added later. A sequence
 * runs tasks in order until one succeeds. Runs happen off the main thread, so each test waits on
 * the task and idles the main looper before checking what a Recorder saw.
 */
package com.pf.common.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PromisedTaskTest {

    /** Records what reaches the end of a chain, and on which thread. */
    private static class Recorder extends PromisedTask.ResultCallback<String> {
        final List<String> events = new ArrayList<>();

        @Override
        protected void onDone(String result) {
            // The thread tag makes done:42!@main prove that the result reached the callback on the
            // main thread.
            events.add("done:" + result + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : "@bg"));
        }

        @Override
        protected void onError(PromisedTask.TaskError error) {
            events.add("error:" + error.errorCode);
        }

        @Override
        protected void onCancelled() {
            events.add("cancelled");
        }
    }

    /**
     * Doubles its input and returns it as text: 21 gives 42 and 4 gives 8.
     */
    private static PromisedTask<Integer, Void, String> twice() {
        return new PromisedTask<Integer, Void, String>() {
            @Override
            protected String run(Integer n) {
                return String.valueOf(n * 2);
            }
        };
    }

    /**
     * Waits at most five seconds for the task, ignoring a TaskError because the recorder reports
     * it, then drains the main looper so callbacks queued there have run before the checks.
     */
    private static void awaitThenIdle(PromisedTask<?, ?, ?> task) throws Exception {
        try {
            task.get(5, TimeUnit.SECONDS);
        } catch (PromisedTask.TaskError ignored) {
            // the recorder hears of it
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void resultTravelsDownTheChainToTheMainThread() throws Exception {
        Recorder recorder = new Recorder();
        // 21 doubled is 42, and the second task appends !, giving 42!.
        PromisedTask<String, Void, String> upper = twice().execute(21).then(new PromisedTask<String, Void, String>() {
            @Override
            protected String run(String s) {
                return s + "!";
            }
        });
        // The recorder hangs off the last task, so it hears only the chain's end.
        upper.then(recorder);
        awaitThenIdle(upper);
        assertEquals(Arrays.asList("done:42!@main"), recorder.events);
    }

    @Test
    public void failureSkipsLaterTasksAndReachesTheCallbackWithItsCode() throws Exception {
        Recorder recorder = new Recorder();
        final boolean[] laterRan = {false};
        PromisedTask<Void, Void, String> failing = new PromisedTask<Void, Void, String>() {
            @Override
            protected String run(Void v) throws TaskError {
                throw new TaskError().setErrorCode(-6);
            }
        };
        // A task sits between the failure and the recorder, so the error has to pass a skipped
        // task to arrive with code -6.
        failing.then(new PromisedTask<String, Void, String>() {
            @Override
            protected String run(String s) {
                laterRan[0] = true;
                return s;
            }
        }).then(recorder);
        // execute comes only after the whole chain is linked.
        failing.execute(null);
        awaitThenIdle(failing);
        assertFalse(laterRan[0]);
        assertEquals(Arrays.asList("error:-6"), recorder.events);

        // fail(int) from inside run wins over the value run returns
        Recorder second = new Recorder();
        PromisedTask<Void, Void, String> reporting = new PromisedTask<Void, Void, String>() {
            @Override
            protected String run(Void v) {
                fail(404);
                return "ignored";
            }
        };
        reporting.then(second);
        reporting.execute(null);
        awaitThenIdle(reporting);
        assertEquals(Arrays.asList("error:404"), second.events);
    }

    @Test
    public void cancelStopsTheTaskAndTellsTheChain() throws Exception {
        Recorder recorder = new Recorder();
        final boolean[] ran = {false};
        PromisedTask<Void, Void, String> task = new PromisedTask<Void, Void, String>() {
            @Override
            protected String run(Void v) {
                ran[0] = true;
                return "x";
            }
        }.delay(200);
        task.then(recorder);
        task.execute(null);
        // True because the task had not yet ended.
        assertTrue(task.cancel());
        awaitThenIdle(task);
        // Sleeping past the 200 ms delay shows the run was stopped, not just put off.
        Thread.sleep(300);
        assertFalse(ran[0]);
        assertTrue(task.isCancelled());
        assertFalse("a second cancel changes nothing", task.cancel());
        assertEquals(Arrays.asList("cancelled"), recorder.events);

        // cancel(true) interrupts a run that is waiting
        final java.util.concurrent.CountDownLatch started = new java.util.concurrent.CountDownLatch(1);
        final boolean[] interrupted = {false};
        PromisedTask<Void, Void, String> waiting = new PromisedTask<Void, Void, String>() {
            @Override
            protected String run(Void v) {
                started.countDown();
                try {
                    // A 10-second sleep that only an interrupt cuts short; the loop below waits up
                    // to about 2 seconds, 100 rounds of 20 ms, for the flag.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    interrupted[0] = true;
                }
                return "late";
            }
        }.execute(null);
        // Waiting for run to start makes cancel(true) interrupt a running thread rather than drop
        // a queued task.
        started.await(5, TimeUnit.SECONDS);
        assertTrue(waiting.cancel(true));
        for (int i = 0; i < 100 && !interrupted[0]; i++) {
            Thread.sleep(20);
        }
        assertTrue(interrupted[0]);

        // a callback chained after the end hears of it at once
        Recorder late = new Recorder();
        // task was cancelled above, so this callback gets cancelled as soon as the main looper is
        // drained.
        task.then(late);
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("cancelled"), late.events);
    }

    /**
     * A task that cancels itself and then fails in its run handles the error in its own onError,
     * and its callback, let go, can take the result of another chain (a deep link's post looked up
     * locally, then on the server).
     */
    @Test
    public void aTaskThatCancelsItselfAndFailsHandlesTheErrorAndLetsItsCallbackGo() throws Exception {
        final Recorder recorder = new Recorder();
        final List<Integer> handled = new ArrayList<>();
        PromisedTask<Void, Void, String> local = new PromisedTask<Void, Void, String>() {
            @Override
            protected String run(Void v) {
                // cancel and then fail(-3) in the same run: the test expects onError to get -3
                // despite the cancel.
                cancel();
                fail(-3);
                return null;
            }

            @Override
            protected void onError(int errorCode) {
                handled.add(errorCode);
                // The same recorder is handed to a new chain, where 4 doubles to 8, and it should
                // hear that result rather than anything from local.
                twice().execute(4).then(recorder);
            }
        };
        local.then(recorder);
        local.execute(null);
        awaitThenIdle(local);
        // The second chain starts only from onError, so this polls for up to about a second,
        // draining the main looper each round, until the recorder hears something.
        for (int i = 0; i < 100 && recorder.events.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Arrays.asList(-3), handled);
        assertEquals(Arrays.asList("done:8@main"), recorder.events);
    }

    @Test
    public void sequenceRetriesUntilOneTaskSucceeds() throws Exception {
        final List<Integer> tries = new ArrayList<>();
        List<PromisedTask<Integer, Void, String>> attempts = new ArrayList<>();
        // Three attempts: attempt 0 throws error -1, while attempts 1 and 2 would succeed.
        for (int i = 0; i < 3; i++) {
            final int attempt = i;
            attempts.add(new PromisedTask<Integer, Void, String>() {
                @Override
                protected String run(Integer n) throws TaskError {
                    tries.add(attempt);
                    if (attempt == 0) {
                        throw new TaskError().setErrorCode(-1);
                    }
                    return "ok" + attempt + ":" + n;
                }
            });
        }
        PromisedTask<Integer, Void, String> seq = PromisedTask.sequence(attempts);
        // Attempt 0 fails, and attempt 1 returns ok1:7 for the input 7.
        assertEquals("ok1:7", seq.execute(7).get(5, TimeUnit.SECONDS));
        // Attempt 2 never runs, so the sequence stops at the first success.
        assertEquals(Arrays.asList(0, 1), tries);
    }
}
