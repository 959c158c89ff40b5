/*
 * Drives TouchImageView with synthetic single-pointer events. A tap fires the click listener only
 * after the double-tap wait has passed. A drag or a double tap fires none. A drag whose last two
 * moves share a millisecond must leave the image matrix finite.
 */
package rashi.face.beauty.makeup.camera.onetapmakeover.pages.librarypicker.photozoompage.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    /**
     * Sends one event whose down and event times are both now, and recycles it after dispatch.
     */
    private static void touch(TouchImageView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    /** Waits out the double-tap wait (longer while the click is late: its timer thread may lag under load). */
    private static int clicksAfter(AtomicInteger clicks, int expected) throws InterruptedException {
        Thread.sleep(450);
        ShadowLooper.idleMainLooper();
        // Polls for up to 5 more seconds, stopping early once the expected count is reached.
        for (long end = System.currentTimeMillis() + 5000; clicks.get() < expected && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return clicks.get();
    }

    @Test
    public void aTapClicksOnceWhileADragOrADoubleTapDoesNot() throws Exception {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication(), null);
        AtomicInteger clicks = new AtomicInteger();
        view.setOnClickListener(v -> clicks.incrementAndGet());

        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // A shift of 3 and 4 pixels is small enough to still count as a tap.
        touch(view, MotionEvent.ACTION_UP, 103, 104);
        assertEquals("a tap clicks after its double-tap wait", 1, clicksAfter(clicks, 1));

        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        // A 60-pixel move turns the gesture into a drag, so no click follows.
        touch(view, MotionEvent.ACTION_MOVE, 160, 100);
        touch(view, MotionEvent.ACTION_UP, 160, 100);
        // The count stays at the 1 from the earlier tap.
        assertEquals("a drag is no click", 1, clicksAfter(clicks, 1));

        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        touch(view, MotionEvent.ACTION_UP, 100, 100);
        // The second tap falls inside the double-tap wait, so the first tap's pending click is
        // dropped and the count stays at 1.
        assertEquals("a double tap cancels the pending click", 1, clicksAfter(clicks, 1));
    }

    @Test
    public void aDragWhoseLastTwoMovesShareAMillisecondFlingsTheImageInPlace() {
        TouchImageView view = new TouchImageView(RuntimeEnvironment.getApplication(), null);
        // The bitmap is the same 200x200 size as the view laid out below.
        view.setImageBitmap(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 200);

        touch(view, MotionEvent.ACTION_DOWN, 100, 100);
        long before;
        // The two moves are repeated until both happen within one wall-clock millisecond, so the
        // last motion covers 20 pixels in zero elapsed time.
        do {
            before = System.currentTimeMillis();
            touch(view, MotionEvent.ACTION_MOVE, 80, 100);
            touch(view, MotionEvent.ACTION_MOVE, 60, 100);
        } while (System.currentTimeMillis() != before);
        touch(view, MotionEvent.ACTION_UP, 60, 100);
        // One draw is made so the matrix is read after a frame has been drawn.
        view.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));

        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // Both translation values must be finite numbers after the zero-time motion.
        assertTrue("the image stays on the view", Float.isFinite(values[Matrix.MTRANS_X]) && Float.isFinite(values[Matrix.MTRANS_Y]));
    }
}
