/*
 * Drives SkinCareCompareView with synthetic touches and reads the split from the level of layer 1
 * of its LayerDrawable background, where 5000 is the middle and 10000 the full width. Checks that
 * enabling starts the split at the middle, that a horizontal drag moves it in proportion to the
 * view width and stops at the edge, and that after disabling a drag leaves the level at the full
 * width.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SkinCareCompareViewTest {

    /**
     * Down time and event time are both the current uptime; only x varies between calls, and y
     * stays at 10.
     */
    private static void touch(SkinCareCompareView view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 10f, 0));
    }

    private static int beforeLevel(SkinCareCompareView view) {
        return ((LayerDrawable) view.getBackground()).getDrawable(1).getLevel();
    }

    @Test
    public void dragMovesTheSplitWithinTheViewAndDisablingShowsTheWholeBeforeImage() {
        SkinCareCompareView view = new SkinCareCompareView(RuntimeEnvironment.application, null);
        view.initialize();
        view.layout(0, 0, 400, 300);
        view.enableSplit();
        assertEquals(5000, beforeLevel(view));

        // 100 px of a 400 px view moves the split a quarter, from the middle to 3/4.
        touch(view, MotionEvent.ACTION_DOWN, 100f);
        touch(view, MotionEvent.ACTION_MOVE, 200f);
        assertEquals(7500, beforeLevel(view));
        // Dragging past the edge stops at the whole width.
        touch(view, MotionEvent.ACTION_MOVE, 900f);
        assertEquals(10000, beforeLevel(view));

        // Calling enableSplit again just before disableSplit shows that disabling wins over a
        // split that is on.
        view.enableSplit();
        view.disableSplit();
        touch(view, MotionEvent.ACTION_DOWN, 200f);
        touch(view, MotionEvent.ACTION_MOVE, 0f);
        assertEquals(10000, beforeLevel(view));
    }
}
