/*
 * Places two views in a FrameLayout, one inside the screen and one laid out below the display
 * height. ViewVisibilityTracker must see only the first. After the second is moved on screen and a
 * scroll-changed event is dispatched, the tracker must see it too. The tracker is released at the
 * end.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.utility;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewVisibilityTrackerTest {

    /** A view on screen is recorded; one off screen is recorded once a scroll brings it in. */
    @Test
    public void recordsViewsThatReachTheScreen() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        View shown = new View(activity);
        View below = new View(activity);
        root.addView(shown);
        root.addView(below);
        activity.setContentView(root);
        // Idling the main looper lets the content view attach before the manual layouts that
        // follow.
        shadowOf(Looper.getMainLooper()).idle();
        root.layout(0, 0, 400, 400);
        shown.layout(0, 0, 100, 100);
        // The display height plus 500 pixels puts the second view well past the bottom of the
        // screen.
        int offScreen = activity.getResources().getDisplayMetrics().heightPixels + 500;
        below.layout(0, offScreen, 100, offScreen + 100);

        ViewVisibilityTracker tracker = new ViewVisibilityTracker(root, shown, below);
        assertTrue(tracker.isViewVisible(shown));
        assertFalse(tracker.isViewVisible(below));

        below.layout(0, 200, 100, 300);
        root.layout(0, -10, 400, 390);
        // The tree observer's scroll dispatch is called by reflection so that the tracker's scroll
        // listener runs after the views are moved.
        ReflectionHelpers.callInstanceMethod(root.getViewTreeObserver(), "dispatchOnScrollChanged");
        assertTrue(tracker.getVisibleViews().contains(below));
        tracker.release();
    }
}
