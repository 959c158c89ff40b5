/*
 * Builds three BaseActivity instances under Robolectric, destroys one of them, then calls the
 * static BaseActivity.finishAllActivities. The assertions require that every created, undestroyed
 * instance is asked to finish and that the destroyed one is left alone.
 */
package com.torletro.beautycircle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Test
    public void startClosesTheOpenScreensButNotClosedOnes() {
        ActivityController<BaseActivity> first = Robolectric.buildActivity(BaseActivity.class).create();
        ActivityController<BaseActivity> second = Robolectric.buildActivity(BaseActivity.class).create();
        // create().destroy() takes this instance through onDestroy before finishAllActivities
        // runs, which is why its isFinishing is expected to stay false.
        ActivityController<BaseActivity> destroyed = Robolectric.buildActivity(BaseActivity.class).create().destroy();

        BaseActivity.finishAllActivities();

        assertTrue(first.get().isFinishing());
        assertTrue(second.get().isFinishing());
        assertFalse(destroyed.get().isFinishing());
    }
}
