/*
 * Checks that the manifest's application is Globals and how its main-thread helpers behave:
 * immediate runs, posts, delays, removals, calls from another thread, and the working folder.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GlobalsTest {

    @Test
    public void manifestCreatesGlobalsAndItsMainThreadCallsRun() throws Exception {
        // The Application Robolectric creates from the manifest is the same object as Globals'
        // singleton and app context.
        assertSame(RuntimeEnvironment.getApplication(), Globals.getInstance());
        assertSame(Globals.getInstance(), Globals.getAppContext());

        List<String> ran = new ArrayList<>();
        // Robolectric runs the test on the main looper's thread, as checked below, so
        // runOnUiThread runs the task at once.
        Globals.runOnUiThread(() -> ran.add("now"));
        assertEquals("runOnUiThread on the main thread runs at once", List.of("now"), ran);

        Runnable removed = () -> ran.add("removed");
        // The task at 500 ms stays pending; the one at 100 ms is removed before it is due and
        // never runs.
        Globals.postDelayed(() -> ran.add("delayed"), 500);
        Globals.postDelayed(removed, 100);
        Globals.removeCallbacks(removed);
        Globals.post(() -> ran.add("posted"));
        Thread worker = new Thread(() -> Globals.runOnUiThread(() -> ran.add("from worker")));
        worker.start();
        worker.join();
        // idleMainLooper runs only messages already due, so the post and the worker's call run in
        // the order they were queued, while the 500 ms task waits.
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("now", "posted", "from worker"), ran);
        // Advancing the clock by 500 ms makes the delayed task due; "removed" still never appears.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(List.of("now", "posted", "from worker", "delayed"), ran);
        assertSame(Looper.getMainLooper(), Looper.myLooper());

        File working = new File(Globals.getWorkingFolder());
        assertTrue(working.isDirectory());
    }
}
