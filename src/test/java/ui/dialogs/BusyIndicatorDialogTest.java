/*
 * Drives the busy indicator on Robolectric's paused main-looper clock, using a 300 ms and a 500 ms
 * setting. The switcher is expected to stay invisible right after show() and to appear at 300 ms.
 * A dismiss() at 500 ms, only 200 ms after the switcher appeared, must be held back until 300 ms
 * more have passed.
 */
package ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class BusyIndicatorDialogTest {

    @Test
    public void indicatorShowsAfterTheDelayAndStaysItsMinimumTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BusyIndicatorDialog dialog = new BusyIndicatorDialog.Builder(activity)
                .setMinDuration(300)
                .setAutoDismissDelay(500)
                .build();
        dialog.show();
        View switcher = dialog.findViewById(R.id.busy_indicator_switcher);
        assertEquals(View.INVISIBLE, switcher.getVisibility());

        // idleMainLooper moves the fake clock forward and runs every message that falls due in
        // that window.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, switcher.getVisibility());

        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        dialog.dismiss();
        // Time is now 500 ms. The switcher became visible at 300 ms, so it has been up for 200 ms
        // and the dismiss is deferred.
        assertTrue("shown 200 of its 500 ms", dialog.isShowing());

        // At 800 ms the switcher has been visible for 500 ms, so the deferred dismiss has run.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());
    }
}
