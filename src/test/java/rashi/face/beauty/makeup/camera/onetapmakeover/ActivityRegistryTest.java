/*
 * Checks that Globals.finishAllActivity finishes registered activities and runs added finish
 * tasks, but not tasks removed again.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityRegistryTest {

    @Test
    public void finishAllActivityFinishesRegisteredActivitiesAndRunsFinishTasks() {
        // create() is enough here, because isFinishing turns true as soon as finish() is called.
        Activity registered = Robolectric.buildActivity(Activity.class).create().get();
        Activity withTask = Robolectric.buildActivity(Activity.class).create().get();
        Activity removed = Robolectric.buildActivity(Activity.class).create().get();
        // The same Runnable instance is kept for removal, since a second removed::finish would be
        // a different object and would not match.
        Runnable removedTask = removed::finish;
        Globals.registerActivity(registered);
        Globals.addFinishTask(withTask::finish);
        Globals.addFinishTask(removedTask);
        Globals.removeFinishTask(removedTask);

        Globals.finishAllActivity();

        assertTrue(registered.isFinishing());
        assertTrue(withTask.isFinishing());
        assertFalse("a removed finish task no longer runs", removed.isFinishing());
        // Globals keeps its registry statically, so the activity is unregistered to keep it out of
        // later tests.
        Globals.unregisterActivity(registered);
    }
}
