/*
 * Checks that touch events passed to the shared dispatcher with the flag set reach no listener
 * until onToggle(true) replays them, and that a replay uses the recording up. The dispatcher is a
 * single instance, so the listeners added here are removed in finally to keep them away from later
 * tests.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.kernelctrl;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TouchDispatcherTest {

    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same moment, with meta state 0.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void recordedGestureReachesListenersOnlyWhenReplayed() {
        final List<String> calls = new ArrayList<>();
        TouchDispatcher.MoveListener move = (x, y) -> calls.add("move " + x + "," + y);
        TouchDispatcher.DragListener drag = (x, y) -> calls.add("drag " + x + "," + y);
        TouchDispatcher.TouchUpListener up = (x, y) -> calls.add("up " + x + "," + y);
        ViewEventListener dispatcher = TouchDispatcher.getInstance();
        TouchDispatcher.getInstance().addMoveListener(move);
        TouchDispatcher.getInstance().addDragListener(drag);
        TouchDispatcher.getInstance().addTouchUpListener(up);
        try {
            dispatcher.onTouch(event(MotionEvent.ACTION_DOWN, 1, 2), true);
            dispatcher.onTouch(event(MotionEvent.ACTION_MOVE, 1, 2), true);
            dispatcher.onTouch(event(MotionEvent.ACTION_MOVE, 5, 6), true);
            dispatcher.onTouch(event(MotionEvent.ACTION_UP, 7, 8), true);
            // The events were only recorded, so no listener has been called yet.
            assertEquals(0, calls.size());

            dispatcher.onToggle(true);
            List<String> expected = new ArrayList<>();
            expected.add("move 1.0,2.0");
            // Four recorded events replay as three calls: a move at the first point, a drag at the
            // later one and the touch-up.
            expected.add("drag 5.0,6.0");
            expected.add("up 7.0,8.0");
            assertEquals(expected, calls);

            // the recording is used up by the replay
            dispatcher.onToggle(true);
            assertEquals(3, calls.size());
        } finally {
            TouchDispatcher.getInstance().removeMoveListener(move);
            TouchDispatcher.getInstance().removeDragListener(drag);
            TouchDispatcher.getInstance().removeTouchUpListener(up);
        }
    }
}
