/*
 * Checks how BarrierView answers touches. With no listener, onTouchEvent consumes every touch.
 * Once target views and a listener are set, the listener learns for each touch whether it fell
 * inside a target, and its return value becomes the result of onTouchEvent. After reset(), a touch
 * on the target is consumed again.
 */
package w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BarrierViewTest {

    /**
     * Builds an ACTION_DOWN event whose down time and event time are both "now", with metaState 0.
     */
    private static MotionEvent down(float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void touchesReportWhetherTheyFallInANamedViewAndPassWhenNotConsumed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        View target = new View(activity);
        root.addView(target, new FrameLayout.LayoutParams(100, 100));
        BarrierView barrier = new BarrierView(activity);
        root.addView(barrier, new FrameLayout.LayoutParams(400, 400));
        activity.setContentView(root);
        // The tree is measured and laid out by hand so the 100×100 target has real bounds before
        // its screen location is read.
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 400, 400);

        assertTrue("with no listener the barrier stops every touch", barrier.onTouchEvent(down(300, 300)));

        List<Boolean> inside = new ArrayList<>();
        barrier.setTargetViews(Collections.singletonList(target));
        // The cast picks the listener type the lambda becomes. Returning !in leaves touches inside
        // a target unconsumed and consumes the rest.
        barrier.setOnBarrierTouchListener((BarrierView.OnBarrierTouchListener) (v, event, in) -> {
            inside.add(in);
            return !in;
        });
        int[] at = new int[2];
        // Test points are offsets from the target's screen origin. +10 falls inside its 100×100
        // box, and +300 falls outside it but still within the 400×400 barrier.
        target.getLocationOnScreen(at);
        assertFalse("a touch on the target is left to it", barrier.onTouchEvent(down(at[0] + 10, at[1] + 10)));
        assertTrue(barrier.onTouchEvent(down(at[0] + 300, at[1] + 300)));
        // There is one entry per touch, in order: first the inside touch, then the outside one.
        assertEquals(List.of(true, false), inside);

        barrier.reset();
        assertTrue(barrier.onTouchEvent(down(at[0] + 10, at[1] + 10)));
    }
}
