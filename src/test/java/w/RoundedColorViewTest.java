/*
 * Draws a red RoundedColorView first as a circle and then as a plain shape. It then checks that
 * the view's outline provider reports a rectangle covering the full 200×100 bounds.
 */
package w;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RoundedColorViewTest {

    @Test
    public void aDrawnCircularViewTurnedBackFillsItsWholeBounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RoundedColorView view = new RoundedColorView(activity, null);
        view.setColor(Color.RED);
        view.setCircular(true);
        // The bounds are 200×100, which is not square, so a circle could not cover them. A
        // full-bounds outline therefore shows the circular mode is off.
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 100);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Drawing once while circular makes sure that anything left over from a circular draw is
        // in place before the switch back.
        view.draw(canvas);

        view.setCircular(false);
        view.draw(canvas);

        Outline outline = new Outline();
        view.getOutlineProvider().getOutline(view, outline);
        Rect shape = new Rect();
        // Only the rectangle is compared. The return value of getRect and any corner radius are
        // not checked.
        outline.getRect(shape);
        assertEquals(new Rect(0, 0, 200, 100), shape);
    }
}
