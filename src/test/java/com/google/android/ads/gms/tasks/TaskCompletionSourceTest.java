/*
 * Checks one completion source and the task it hands out: listeners added before or after
 * completion each run once with the value, the first failure stays, and a finished source turns
 * down any later outcome, either by returning false or by throwing. Each test makes its own
 * source, so the tests share nothing.
 */
package com.google.android.ads.gms.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TaskCompletionSourceTest {

    @Test
    public void listenersHearTheCompletionOnceWhenAddedBeforeOrAfter() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        Task<Boolean> task = source.a();
        List<String> heard = new ArrayList<>();
        task.a(t -> heard.add("before:" + t.b()));
        assertFalse(task.a());

        // Completing between the two registrations makes the list's order show both paths: the
        // first listener runs on completion, and the second runs as soon as it is added to a
        // finished task.
        source.a(Boolean.TRUE);
        task.a(t -> heard.add("after:" + t.b()));

        assertEquals(List.of("before:true", "after:true"), heard);
        assertTrue(task.a());
        assertNull(task.c());
    }

    @Test
    public void aFailureIsKeptAndACompletedTaskTakesNoSecondOutcome() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        IllegalStateException first = new IllegalStateException("first");

        assertTrue(source.b(first));
        // The second failure is refused and must not replace the first, which the assertSame at
        // the end checks.
        assertFalse(source.b(new RuntimeException("second")));
        try {
            source.a((Void) null);
            fail("a completed task took a result");
        } catch (IllegalStateException expected) {
        }

        assertTrue(source.a().a());
        assertFalse(source.a().b());
        assertSame(first, source.a().c());
    }
}
