/*
 * Checks how EyeShadowPanel2.createPayload builds an enabled ColorPayload from palette colors:
 * each entry keeps its color's value and takes the palette name. Its index comes from the entry at
 * the same position in the slot list when that list has entries, and stays the color's own index
 * when the list is empty.
 */
package rashi.face.beauty.makeup.camera.onetapmakeovercamera.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pf.makeupcam.camera.ColorPayload;
import com.pf.ymk.model.YMKPrimitiveData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EyeShadowPanel2Test {

    private static YMKPrimitiveData.ColorData color(int value, int index) {
        YMKPrimitiveData.ColorData color = new YMKPrimitiveData.ColorData(value);
        color.setIndex(index);
        return color;
    }

    @Test
    public void thePaletteColorsSitAtTheSkuSlotsOrElseAtTheirOwn() {
        List<YMKPrimitiveData.ColorData> colors = Arrays.asList(color(0xFF112233, 0), color(0xFF445566, 1));

        // Slots [2, 0] give color 0 index 2 and color 1 index 0, matching by list position.
        ColorPayload atSlots = EyeShadowPanel2.createPayload("pattern", "palette", colors, Arrays.asList(2, 0));
        assertTrue(atSlots.isEnabled());
        assertEquals(2, atSlots.getColors().size());
        assertEquals("palette", atSlots.getColors().get(0).getName());
        assertEquals(0xFF112233, atSlots.getColors().get(0).getValue());
        assertEquals(2, atSlots.getColors().get(0).getIndex());
        assertEquals(0, atSlots.getColors().get(1).getIndex());

        // With no slots, color 1 keeps its own index 1 and its value 0xFF445566.
        ColorPayload ownSlots = EyeShadowPanel2.createPayload("pattern", "palette", colors, Collections.emptyList());
        assertEquals(1, ownSlots.getColors().get(1).getIndex());
        assertEquals(0xFF445566, ownSlots.getColors().get(1).getValue());
    }
}
