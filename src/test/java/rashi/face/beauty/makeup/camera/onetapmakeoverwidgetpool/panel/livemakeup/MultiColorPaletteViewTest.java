/*
 * Checks that MultiColorPaletteView, given three colors, shows the first three swatch views listed
 * in ColorSwatchPanel.COLOR_CHOOSER_IDS, hides the next two with GONE, and keeps the close icon
 * INVISIBLE.
 */
package rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.livemakeup;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

import com.pf.ymk.model.YMKPrimitiveData.ColorData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import rashi.face.beauty.makeup.camera.onetapmakeover.R;
import rashi.face.beauty.makeup.camera.onetapmakeoverwidgetpool.panel.ng.ColorSwatchPanel;

@RunWith(RobolectricTestRunner.class)
public class MultiColorPaletteViewTest {

    @Test
    public void showsOneSwatchPerColorAndClosesUpTheRest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MultiColorPaletteView view = new MultiColorPaletteView(activity);

        view.setColors(Arrays.asList(new ColorData(Color.RED), new ColorData(Color.GREEN), new ColorData(Color.BLUE)));

        // Unused swatches are expected to be GONE, which takes them out of the layout; only the
        // first five ids are checked.
        int[] expected = {View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE, View.GONE};
        for (int i = 0; i < expected.length; i++) {
            int id = ColorSwatchPanel.COLOR_CHOOSER_IDS.get(i);
            assertEquals("swatch " + i, expected[i], view.findViewById(id).getVisibility());
        }
        // INVISIBLE, unlike GONE, keeps the icon's space in the layout.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.panel_beautify_template_close_icon).getVisibility());
    }
}
