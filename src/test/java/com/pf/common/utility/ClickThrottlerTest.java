/*
 * Checks a seek bar throttled by the same throttler as a button: a drag that starts inside the
 * throttle window opened by a button click, and lasts past it, must leave the bar enabled.
 */
package com.pf.common.utility;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ClickThrottlerTest {

    @Test
    public void aLongDragBegunInAThrottleWindowLeavesTheBarEnabled() {
        ClickThrottler throttler = new ClickThrottler();
        SeekBar bar = new SeekBar(RuntimeEnvironment.getApplication());
        throttler.throttleSeekBar(bar, new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}
            @Override public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        Button button = new Button(RuntimeEnvironment.getApplication());
        button.setOnClickListener(throttler.throttleClick(v -> {}));

        // a click opens a window; the page enables the bar again, and a drag starts in the window
        button.performClick();
        bar.setEnabled(true);
        // The listener on the bar after throttling is fetched from the shadow, so the drag goes
        // through whatever the throttler installed.
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // Each idle moves the main looper's clock one second and runs the tasks due by then, so
        // delayed work from the click or the drag has run before the check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        listener.onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertTrue(bar.isEnabled());
    }
}
