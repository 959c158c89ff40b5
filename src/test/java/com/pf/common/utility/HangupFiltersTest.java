/*
 * Checks that a filter tied to an activity passes work while the activity lives and drops it once
 * the activity is destroyed. A wrapped runnable and two Singles share the filter, and only what
 * finishes before destroy is recorded.
 */
package com.pf.common.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pf.common.rx.hangup.RxHangUpSingle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.subjects.SingleSubject;

@RunWith(RobolectricTestRunner.class)
public class HangupFiltersTest {

    @Test
    public void workThatEndsAfterTheActivityIsGoneIsDropped() {
        // setup takes the activity through create, start and resume, so the filter begins open.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        HangupFilters.HangupFilter filter = HangupFilters.forActivity(controller.get());
        List<String> ran = new ArrayList<>();
        Runnable wrapped = HangupFilters.wrapRunnable(filter, () -> ran.add("runnable"));
        SingleSubject<String> result = SingleSubject.create();
        result.compose(RxHangUpSingle.<String>create(filter)).subscribe(ran::add, e -> ran.add("error"));
        SingleSubject<String> late = SingleSubject.create();
        late.compose(RxHangUpSingle.<String>create(filter)).subscribe(ran::add, e -> ran.add("error"));

        assertTrue(filter.pass());
        wrapped.run();
        result.onSuccess("result");

        controller.pause().stop().destroy();
        assertFalse(filter.pass());
        wrapped.run();
        late.onError(new RuntimeException("late"));
        // The second run and the late error leave no entry, so a dropped error does not reach the
        // error consumer either.
        assertEquals(List.of("runnable", "result"), ran);
        // One closed filter keeps the combination closed, even next to ALWAYS_PASS.
        assertFalse(HangupFilters.allOf(HangupFilters.HangupFilter.ALWAYS_PASS, filter).pass());
    }
}
