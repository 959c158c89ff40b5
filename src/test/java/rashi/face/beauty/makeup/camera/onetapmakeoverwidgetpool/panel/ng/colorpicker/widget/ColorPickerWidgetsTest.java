/*
 * Tests two color picker widgets with synthetic touches. ScrollableNumberPicker, inflated from the
 * hair dye row layout, reports a value set in code once with byUser false and moves one step per 8
 * dp dragged within the layout's range of 0 to 100. It ends a gesture with onValueChangeFinished.
 * ColorWheelView reports the hue under the finger, with finished true on release, and setColor
 * reports a change that is not the user's.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.colorpicker.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerWidgetsTest {

    /**
     * MotionEvent.obtain draws from a shared pool, so each event is recycled after dispatch.
     */
    private static void touch(View view, int action, float x, float y) {
        final long now = SystemClock.uptimeMillis();
        final MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingThePickerStepsItsValueWithinTheLayoutRangeAndEndsWithFinished() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout parent = new FrameLayout(activity);
        final View row = LayoutInflater.from(activity).inflate(R.layout.item_color_picker_hair_dye_color_with_switch, parent, true);
        final ScrollableNumberPicker picker = row.findViewById(R.id.color_intensity_number);
        final List<String> calls = new ArrayList<>();
        picker.setListener(new OnValueChangeListener() {
            @Override
            public void onValueChanged(int newVal, boolean byUser) {
                calls.add(newVal + (byUser ? " user" : " code"));
            }

            @Override
            public void onValueChangeFinished() {
                calls.add("finished");
            }
        });

        picker.setValue(50, false);
        // Setting the same value again yields no second callback, as the expected list shows.
        picker.setValue(50, false);
        // Moving right 3 steps makes 53; moving up 100 steps would add 100 more, but the value
        // stops at the maximum, 100.
        final float step = 8 * activity.getResources().getDisplayMetrics().density;
        touch(picker, MotionEvent.ACTION_DOWN, 0, 0);
        touch(picker, MotionEvent.ACTION_MOVE, 3 * step, 0);
        touch(picker, MotionEvent.ACTION_MOVE, 3 * step, -100 * step);
        touch(picker, MotionEvent.ACTION_UP, 3 * step, -100 * step);

        assertEquals(0, picker.getMinValue());
        assertEquals(100, picker.getMaxValue());
        assertEquals(100, picker.getValue());
        assertEquals("[50 code, 53 user, 100 user, finished]", calls.toString());
    }

    @Test
    public void touchingTheWheelPicksTheHueAtTheFingerAndSetColorIsNotAUserChange() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ColorWheelView wheel = new ColorWheelView(activity);
        new FrameLayout(activity).addView(wheel);
        wheel.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        wheel.layout(0, 0, 400, 400);
        final List<String> calls = new ArrayList<>();
        wheel.setOnColorChangedListener((color, userChange, finished) ->
                calls.add(Integer.toHexString(color) + " " + userChange + " " + finished));

        // On the 400 px square wheel, (399, 200) is the right edge of the center row, which gives
        // pure red; release at x=0 on that row, the left edge, gives cyan with finished true.
        touch(wheel, MotionEvent.ACTION_DOWN, 399, 200);
        touch(wheel, MotionEvent.ACTION_UP, 0, 200);
        // The report is ff0000ff, not the navy passed in, with userChange false.
        wheel.setColor(Color.rgb(0, 0, 128));

        assertEquals("[ffff0000 true false, ff00ffff true true, ff0000ff false true]", calls.toString());
    }
}
